package com.example.dynaformsv1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs the server stand-in of stubs/ on a free port of 127.0.0.1 and keeps the requests that it prints. */
final class ServerStandIn implements AutoCloseable {
    private final Process process;
    private final int port;
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    ServerStandIn() throws IOException {
        process = new ProcessBuilder("python3", "stubs/forms_server.py", "--port", "0")
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String listening = output.readLine();
        port = Integer.parseInt(listening.substring(listening.lastIndexOf(':') + 1));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    requests.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The address that the user types into the "Local Controller IP" dialog. */
    String address() {
        return "127.0.0.1:" + port;
    }

    /** Whether a request to the endpoint held the text, such as "\"GETALL\": \"1\"". */
    boolean received(String endpoint, String text) {
        synchronized (requests) {
            return requests.stream().anyMatch(r -> r.startsWith(endpoint + " ") && r.contains(text));
        }
    }

    @Override
    public void close() {
        process.destroy();
        process.onExit().join();
    }
}
