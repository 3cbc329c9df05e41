import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

// Stand-in for TV Scheduler Pro's web server: on 127.0.0.1 and the port of its
// argument, one thread a connection, it hands GET /servlet/<Class>?<query> to
// a new instance of the named HTTPResponse class.
public class WebServer implements Runnable {
    
    private Socket socket;
    
    public WebServer(Socket socket) {
        this.socket = socket;
    }
    
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Web server stand-in listening on 127.0.0.1:" + args[0]);
        while (true) {
            new Thread(new WebServer(server.accept())).start();
        }
    }
    
    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String path = in.readLine().split(" ")[1];
            HashMap<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = in.readLine()) != null && line.indexOf(':') > 0) {
                headers.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            }
            int query = path.indexOf('?');
            String className = path.substring("/servlet/".length(), query < 0 ? path.length() : query);
            HTTPResponse page = (HTTPResponse) Class.forName(className).getDeclaredConstructor().newInstance();
            page.getResponse(new HTTPurl(query < 0 ? "" : path.substring(query + 1)), socket.getOutputStream(), headers);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {}
        }
    }
}
