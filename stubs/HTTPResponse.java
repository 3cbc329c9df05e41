import java.io.OutputStream;
import java.util.HashMap;

// Stand-in for TV Scheduler Pro's HTTPResponse: the base class of the pages
// that its web server creates by name and calls for each request.
public abstract class HTTPResponse {
    
    public abstract void getResponse(HTTPurl urlData, OutputStream outStream, HashMap<String, String> headers) throws Exception;
}
