// Stand-in for the PC test controller, the program on the PC that drives a test and feeds this
// app over TCP; it is not part of this project. It runs with no build step:
//   java stubs/PcController.java [HOST [PORT [FILE]]]   (127.0.0.1 and 28900 by default)
// It connects, sends each line of FILE or of standard input (metrics text with ";;" as the line
// break, or a status JSON line) and prints the ack of each. While no input line waits, it sends a
// status line once a second carrying its own phase and app. A command with a new id in an ack is
// carried out: "start" makes the phase "running", "stop" makes it "idle", "tag" keeps it, and the
// next status line answers it with a result.
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcController {
    private static final Pattern COMMAND =
        Pattern.compile("\"command\":\\{\"id\":\"([^\"]*)\",\"action\":\"([^\"]*)\"");
    private static final String APP = "com.example.game";

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 28900;
        BufferedReader source = new BufferedReader(args.length > 2
            ? new FileReader(args[2], StandardCharsets.UTF_8)
            : new InputStreamReader(System.in, StandardCharsets.UTF_8));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> source.lines().forEach(input::add));
        reader.setDaemon(true);
        reader.start();

        try (Socket socket = new Socket(host, port)) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader acks = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Set<String> done = new HashSet<>();
            String phase = "idle";
            String result = null;
            while (true) {
                String line = input.poll(1, TimeUnit.SECONDS);
                if (line == null) {
                    line = "{\"type\":\"status\",\"phase\":\"" + phase + "\",\"app\":\"" + APP
                        + "\",\"message\":\"\"" + (result == null ? "" : ",\"result\":" + result) + "}";
                    result = null;
                }
                out.println(line);
                System.out.println("sent: " + line);
                String ack = acks.readLine();
                if (ack == null) {
                    System.out.println("the app closed the connection");
                    return;
                }
                System.out.println("ack:  " + ack);
                Matcher command = COMMAND.matcher(ack);
                if (command.find() && done.add(command.group(1))) {
                    String action = command.group(2);
                    String message;
                    if (action.equals("start")) {
                        phase = "running";
                        message = "已开始采集";
                    } else if (action.equals("stop")) {
                        phase = "idle";
                        message = "已停止采集";
                    } else {
                        message = "已打标记";
                    }
                    result = "{\"id\":\"" + command.group(1) + "\",\"success\":true,\"message\":\"" + message + "\"}";
                }
            }
        }
    }
}
