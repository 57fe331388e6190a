/*
 * Sends task data to a remote endpoint as a form-encoded HTTP POST with Basic authentication, and
 * reports whether the server accepted it. Callers build the client with a URL and credentials, may
 * call validate to test connectivity, then call a doLoad overload. The Reader overload reads the
 * stream into one string and passes it to the String overload. That overload opens a new
 * connection, writes one INPUT_TASKS field and maps the response code to a result or an exception.
 */
package org.talend.datastewardship.server.task.creation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;

public class TaskLoadClient {
    
    private String urlString;
    private String username;
    private String password;
    
    public TaskLoadClient(String urlString, String username, String password) {
        this.urlString = urlString;
        this.username = username;
        this.password = password;
    }
    
    /**
     * Only opens and connects with the configured credentials, then disconnects; no body is sent.
     * Throws if the URL is malformed or the connection fails.
     */
    public void validate() throws Exception {
        getHttpURLConnection(new URL(urlString)).disconnect();
    }
    
    public boolean doLoad(Reader inputXmlFile) throws Exception {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(inputXmlFile);
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and none are added back, so all lines are
                // joined with no separator.
                sb.append(line);
            }
            return doLoad(sb.toString());
           
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The reader is closed whether or not the load succeeds, and close errors are ignored
            // so they cannot replace the load's outcome.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {} // Ignore.
            }
        }
    }
    
    public boolean doLoad(String inputTasks) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection connection = null;
        try {
            connection = getHttpURLConnection(url);
            // Encoding the whole payload lets it travel as the value of a single form field; for
            // example, a space becomes + and < becomes %3C.
            inputTasks = URLEncoder.encode(inputTasks, "UTF-8");
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            out.write("INPUT_TASKS=" + inputTasks);
            out.flush();
            out.close();
            // Closing the writer first makes sure the buffered body has reached the connection
            // before the response is read.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new TaskLoadException("Unauthorized exception!");
            } else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new TaskLoadException(connection.getResponseMessage());
            } 
            // Any other status returns false rather than throwing, so 404 or 401 give false and
            // only 200 gives true.
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        
    }
    
    private String getAuthenticationString() {
        StringBuilder sb = new StringBuilder();
        sb.append(username).append(':').append(password);
        String encodedAuth = null;
        try {
          byte[] decodedAuthBytes = sb.toString().getBytes("UTF-8");
          byte[] encodedAuthBytes = Base64.encodeBase64(decodedAuthBytes); 
          // Every Java platform must support UTF-8, so the empty catch is not expected to run.
          encodedAuth = new String(encodedAuthBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {}
        sb.setLength(0);
        sb.append("Basic ").append(encodedAuth);
        return sb.toString();
      }

      private HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        int default_connect_timeout = 50000; 
        int default_read_timeout = 50000;
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(getVMIntegerParameterValue("taskload_connect_timeout", default_connect_timeout));
        connection.setReadTimeout(getVMIntegerParameterValue("taskload_read_timeout", default_read_timeout));
        connection.addRequestProperty("Authorization", getAuthenticationString());
        // The connection is returned already connected, so request settings can no longer be
        // changed, but the body can be written straight away.
        connection.connect();
        return connection;
      }
      
      /**
       * For example, -Dtaskload_read_timeout=2000 gives 2000 ms, an absent property gives the
       * default, and a value such as abc raises a RuntimeException that names it.
       */
      protected int getVMIntegerParameterValue(String name, int defaultValue) {
        int value = defaultValue;
        String property = System.getProperty(name);
        try {
            if (property != null) {
                value = Integer.parseInt(property);
            }
          } catch (NumberFormatException exception) {
            throw new RuntimeException("Task load parameter value '" + property + "' is invalid", exception);
          }
        return value;
      }

}
