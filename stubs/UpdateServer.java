// 升级服务器的替身（stand-in）：不是真正的升级服务器，只为示例和试用在本机提供版本查询和文件下载。
// 运行：java stubs/UpdateServer.java <目录> <端口>，只用 JDK 自带的类，只监听 localhost。
// POST（任意路径）表单字段 requestData：code 为 Q0100 且 <目录>/<APPID>.json 存在时
//   回复 {"code":"0000","response":<该文件内容>}，否则回复 {"code":"0001"}；
// GET /<文件名>：回复目录中该文件的字节，没有则 404。

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern APPID = Pattern.compile("\"APPID\"\\s*:\\s*\"([^\"/\\\\]*)\"");

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    query(exchange, folder);
                } else {
                    Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                    boolean found = file.startsWith(folder) && Files.isRegularFile(file);
                    reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("升级服务器替身: http://localhost:" + args[1] + "/ 目录 " + folder);
    }

    private static void query(HttpExchange exchange, Path folder) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String requestData = "";
        for (String field : body.split("&")) {
            if (field.startsWith("requestData=")) {
                requestData = URLDecoder.decode(field.substring(12), StandardCharsets.UTF_8);
            }
        }
        System.out.println("查询: " + requestData);
        Matcher code = CODE.matcher(requestData);
        Matcher appId = APPID.matcher(requestData);
        Path file = appId.find() ? folder.resolve(appId.group(1) + ".json") : null;
        String answer = "{\"code\":\"0001\"}";
        if (code.find() && "Q0100".equals(code.group(1)) && file != null && Files.isRegularFile(file)) {
            answer = "{\"code\":\"0000\",\"response\":" + Files.readString(file) + "}";
        }
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
