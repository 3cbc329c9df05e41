/*
 * Answers each HTTP request by finding or creating a session keyed by the "id" parameter, sending
 * a plain-text 200 header, then dispatching on "action". All requests share the static session
 * map, and a shutdown hook cleans up every stored session. "monitor" keeps the stream open, other
 * actions write one result string, and an unknown action writes an empty body.
 */
import java.io.OutputStream;
import java.util.HashMap;

public class JTVLANServer extends HTTPResponse {
    
    //Store the sessions by client id
    private static HashMap<String, JTVLANSession> sessions = new HashMap<String, JTVLANSession>();
    
    static {
        //Clean up every session when the host stops
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (JTVLANSession session : sessions.values()) {
                    session.cleanUp();
                }
            }
        });
    }
    
    public void getResponse(HTTPurl urlData, OutputStream outStream, HashMap<String, String> headers) throws Exception {
        
        JTVLANSession session;
        // Locking the map makes the lookup and insert one step, so two concurrent requests with
        // the same id cannot create two sessions.
        synchronized (sessions) {
            String id = urlData.getParameter("id");
            session = sessions.get(id);
            if (session == null) {
                session = new JTVLANSession(id);
                sessions.put(id, session);
            }
        }
        
        // The header is flushed before dispatch so a monitor client receives it even though its
        // connection then stays open.
        outStream.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n".getBytes());
        outStream.flush();
        
        String action = urlData.getParameter("action");
        String result = "";
        if ("monitor".equals(action)) {
            //Hold the connection and stream the session's events
            session.monitor(outStream);
            return;
        } else if ("play".equals(action)) {
            result = session.play(urlData, false);
        } else if ("record".equals(action)) {
            result = session.play(urlData, true);
        } else if ("stop".equals(action)) {
            result = session.stop(urlData);
        } else if ("status".equals(action)) {
            result = session.status(urlData);
        }
        outStream.write(result.getBytes());
        outStream.flush();
    }
}
