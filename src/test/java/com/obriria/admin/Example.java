/*
 * Runs one PinnedHomeHttp call from the command line, against a Home or the stand-in in stubs/:
 *   Example <endpoint> <pin> <session> <METHOD> <path> [json-body]
 *   Example <endpoint> <pin> <session> bundle <id> <file>
 * A refused call prints the exception's message and exits with status 1.
 */
package com.obriria.admin;

import java.io.FileOutputStream;
import java.util.Map;

public final class Example {
    public static void main(String[] args) {
        try {
            if (args[3].equals("bundle")) {
                try (var output = new FileOutputStream(args[5])) {
                    var count = PinnedHomeHttp.downloadSupportBundle(args[0], args[1], args[2], args[4], output);
                    System.out.println(count + " bytes");
                }
            } else {
                var reply = PinnedHomeHttp.request(
                        args[0], args[1], args[2], args[4], args[3], Map.of(), args.length > 5 ? args[5] : null
                );
                System.out.println(reply.status);
                reply.headers.forEach((name, value) -> System.out.println(name + ": " + value));
                System.out.println(reply.body);
            }
        } catch (Exception error) {
            System.out.println(error.getMessage());
            System.exit(1);
        }
    }
}
