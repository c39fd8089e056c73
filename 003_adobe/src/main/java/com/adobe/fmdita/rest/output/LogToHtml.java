package com.adobe.fmdita.rest.output;

import com.adobe.fmdita.common.XUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a stored logs.txt into HTML by wrapping each match of the configured log categories in a
 * div, and counts matches per category.
 */
public class LogToHtml {

    public static final String STATUS = "status";
    public static final String REGEXES = "regexes";

    private String path, log_html_node;
    private Session session;

    private static final Logger log = LoggerFactory.getLogger(LogToHtml.class);

    public LogToHtml(String path, String log_html_node, Session session) {
        this.path = path;
        this.log_html_node = log_html_node;
        this.session = session;
    }

    /**
     * Returns status 200 with the HTML and per-category counts, or status 404 with a message on
     * any failure.
     */
    public JSONObject generateHtmlFromLog() throws JSONException {

        JSONObject obj = new JSONObject();
        try {
            //read the log file stored at the given path
            InputStream log_stream = session.getNode(path).getNode("jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getBinary().getStream();
            String log_string = readFromStream(log_stream);

            //get all log category nodes from the configured location
            Node log_html_node = session.getNode(this.log_html_node);
            NodeIterator iter = log_html_node.getNodes();
            StringBuffer sb = new StringBuffer();
            JSONArray regexes = new JSONArray();

            String regex_all = "";
            List<String> names = new ArrayList<String>();
            List<String> colors = new ArrayList<String>();
            List<Integer> groupCounts = new ArrayList<Integer>();

            Boolean errors = false; //dont count warnings

            //for each of these build up massive 'any of these' regex
            while (iter.hasNext()) {
                Node node = iter.nextNode();
                String name = node.getProperty("name").getString();
                String color = node.getProperty("color").getString();
                names.add(name);
                colors.add(color);
                String regex = node.getProperty("regex").getString();
                // Every category becomes an optional group, for example "(A)?(B)?", so the
                // combined pattern can also match empty text; such empty matches get an empty
                // replacement.
                regex_all += "(" + regex + ")?";
                // Groups inside a category's own regex shift the numbering of later groups, so
                // each one's group count is stored for the offset walk below.
                groupCounts.add(Pattern.compile(regex).matcher("").groupCount());
            }

            //now run the massive regex over the log string
            Pattern p = Pattern.compile(regex_all);
            Matcher m = p.matcher(log_string);
            sb.setLength(0);
            int[] sizeArray = new int[names.size()];

            //for each bit thats matched, get what matched the individual regexes and append the appropriate classes
            while (m.find()) {

                String replacement = "";
                int groupCount = 0;

                // find the regex that did actually match
                for (int i = 0; i < names.size(); i++) {

                    // With groups counted from 1, category i starts at 1 plus the sum of
                    // (groupCount + 1) over earlier categories; for two categories where the first
                    // has one inner group, the second starts at group 3.
                    String gr = StringEscapeUtils.escapeHtml(m.group(groupCount + 1));

                    if (gr != null) {
                        //if it did match then add the relevant html to log string
                        replacement += "<div class='" + names.get(i) + " on'>" + gr + "</div>";
                        sizeArray[i]++;
                        // Only the Error, Exception and Fatal categories set the flag; warnings
                        // and other categories never do.
                        if("Error".equals(names.get(i)) || "Exception".equals(names.get(i)) || "Fatal".equals(names.get(i))){
                            errors = true;
                        }
                    }

                    //each regex has its own nos of groups so need to keep track of where we are
                    groupCount += groupCounts.get(i) + 1;
                }

                // quoteReplacement keeps "$" and "\" in log text from being read as group
                // references.
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }

            m.appendTail(sb);

            //this is the replaced log_string (with relevant css classes in place)
            log_string = sb.toString();

            //build up the regexes json array (with name, number found, color)
            for (int i = 0; i < names.size(); i++) {
                JSONObject tempObj = new JSONObject();
                tempObj.put("name", names.get(i));
                tempObj.put("num", sizeArray[i]);
                tempObj.put("color", colors.get(i));
                regexes.put(tempObj);
            }

            // record on the parent node whether any errors were found
            session.getNode(path).getParent().setProperty("errorsExist", errors);

            obj.put("status", 200);
            obj.put("data", log_string);
            obj.put("regexes", regexes);

            return obj;
        } catch (Exception e) {
            obj.put("status", 404);
            obj.put("data", "Unable to generate HTML from log file due to " + e.getMessage());
            return obj;
        }
    }

    /**
     * search for a stored html version of the logs.txt file. generate new HTML logs and error codes if there arent any
     **/
    public JSONObject getStoredHtml() throws JSONException {
        // Reads the cached HTML from the log node and creates it on first use.
        JSONObject obj = new JSONObject();

        try {
            Node logContentNode = session.getNode(new StringBuilder(String.valueOf(this.path)).append("/jcr:content").toString());

            if (!logContentNode.hasProperty("regexes")) {
                try{
                    // A failed conversion is only logged; reading "regexes" below then throws and
                    // the method returns its 404 reply.
                    saveHtmlString(logContentNode, session);
                }catch(Exception e){
                    log.warn("Error: Failed while converting logs to HTML due to: ", e);
                }
            }

            String regexesString = logContentNode.getProperty("regexes").getString();
            JSONArray regexes = new JSONArray(regexesString);

            obj.put("status", logContentNode.getProperty("log2HtmlStatus").getString());

            InputStream is = logContentNode.getProperty("log2htmlStr").getBinary().getStream();
            String str = XUtils.convertStreamToString(is);
            obj.put("data", str);
            obj.put("regexes", regexes);

            return obj;
        } catch (Exception e) {
            obj.put("status", 404);
            obj.put("data", "Unable to generate HTML from log file due to " + e.getMessage());
            return obj;
        }
    }

    /**
     * Stores status, HTML and regex summary on the log node and saves the session. On a 404 reply
     * "regexes" is missing, so getJSONArray throws before anything is stored.
     */
    public void saveHtmlString(Node logContentNode, Session session) throws JSONException, RepositoryException {
        JSONObject obj = generateHtmlFromLog();

        int status = obj.getInt("status");
        String str = obj.getString("data");
        JSONArray regexes = obj.getJSONArray("regexes");

        logContentNode.setProperty("log2HtmlStatus", status);
        InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));

        ValueFactory factory = session.getValueFactory();
        Binary binary = factory.createBinary(is);

        logContentNode.setProperty("log2htmlStr", binary);
        logContentNode.setProperty("regexes", regexes.toString());
        session.save();
    }

    public String readFromStream(InputStream stream) throws IOException {
        int MAX_BUFFER_SIZE = 1024;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[MAX_BUFFER_SIZE];
        int readChars;
        // Raw bytes are collected first so the text is decoded only once.
        while ((readChars = stream.read(buffer, 0, MAX_BUFFER_SIZE)) > 0) {
            result.write(buffer, 0, readChars);
        }

        stream.close();
        // decode once so multi-byte characters spanning buffer boundaries stay intact
        return new String(result.toByteArray(), StandardCharsets.UTF_8);
    }

}
