import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

// Stand-in for TV Scheduler Pro's HTTPurl: the parameters of a request's query string.
public class HTTPurl {
    
    private HashMap<String, String> parameters = new HashMap<String, String>();
    
    public HTTPurl(String query) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
    
    public String getParameter(String name) {
        return parameters.get(name);
    }
}
