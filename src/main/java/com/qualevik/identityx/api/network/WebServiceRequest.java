/*
 * Builds SOAP request bodies for a device gateway and parses SOAP responses into a
 * dictionary-style Response. write() emits the envelope, a request element named after the action,
 * generic and custom parameters, then calls the onWriteBody hook, where subclasses add
 * action-specific elements through the public write* helpers, and finally closes the envelope.
 * Binary payloads passed to the link helpers are stored in binaryData under random content ids and
 * referenced in the XML by xop:Include elements. write() clears that table first and appends its
 * entries as MIME parts after the envelope, so helpers that create links must run inside
 * onWriteBody. read() runs the response through a SAX handler that stores element text by local
 * name and gathers elements named in xmlListElements into a list kept under "items".
 */
package com.qualevik.identityx.api.network;

import com.qualevik.identityx.api.IXBiometrics;
import com.qualevik.identityx.api.IXCapabilities;
import com.qualevik.identityx.api.IXChunk;
import com.qualevik.identityx.api.IXDictionary;
import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.platform.Audio;
import com.qualevik.identityx.api.platform.Base64;
import com.qualevik.identityx.api.platform.Device;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXScript;
import com.qualevik.identityx.api.util.Log;
import com.qualevik.identityx.api.util.Streams;
import com.qualevik.identityx.api.util.Strings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The request element name, prefix and namespace declaration are fixed at construction. Only
 * binaryData changes between calls, so the same instance can be written again and each write
 * rebuilds its MIME parts.
 */
public class WebServiceRequest extends Request {

    static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * Used both by the multipart Content-Type header and by every part delimiter written in
     * write(). The two must carry the same value for the body to be split into parts.
     */
    static final String MIME_BOUNDARY = "boundary";

    // Envelopes
    static final String SOAP_ENVELOPE_BEGIN = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"  xmlns:de=\"http://www.qualevik.com/ws/de\" ";
    static final String SOAP_ENVELOPE_END = "</soap:Envelope>";
    /**
     * Starts with ">" because write() first appends the namespace declaration into the still-open
     * Envelope start tag. writeCertificateRequest appends nothing there, so the tag closes at
     * once.
     */
    static final String SOAP_BODY_BEGIN = "><soap:Body>";
    static final String SOAP_BODY_END = "</soap:Body>";

    /**
     * Each delimiter is preceded by a blank line and followed by CRLF, so the part headers start
     * on their own line.
     */
    static final String MIME_PART = "\r\n\r\n--" + MIME_BOUNDARY + "\r\n";
    static final String MIME_PART_ENCODING_BINARY = "\nContent-Transfer-Encoding: binary\n\n";
    static final String MIME_PART_ID = "Content-Id: ";
    /**
     * Headers of the root XML part. The trailing blank line ends the headers, so the SOAP XML
     * follows as the part body.
     */
    static final String MIME_PART_TYPE = "Content-Type: application/xop+xml; type=\"text/xml\"; charset=utf-8\n\n";
    /**
     * Begins with a newline to end the Content-Id header line written just before it.
     */
    static final String MIME_PART_TYPE_BINARY = "\nContent-Type: application/octet-stream";

    /**
     * Sent as Accept-Encoding only by multipart requests.
     */
    static final String MIME_ACCEPT_ENCODINGS = "text/xml, multipart/related, text/html, image/gif, image/jpeg";

    /**
     * Prefix of the SOAPAction header, so action "Enroll" gives this path followed directly by
     * "Enroll".
     */
    static final String SOAP_PATH = "http://www.qualevik.com/ws/identityx/DeviceGateway/";

    /**
     * Default namespace declaration. getPrefix turns it into the prefix "idx", which is used for
     * the request element.
     */
    static final String XML_NAMESPACE_IDENTITYX = "xmlns:idx=\"http://www.qualevik.com/ws/identityx\"";

    /**
     * Set at construction. It decides the Content-Type header, whether write() frames the body as
     * MIME parts, and whether the image and audio helpers write a link or inline Base64.
     */
    private boolean multipart = false;
    /**
     * The action name plus "Request". It is used for the request element's start and end tags and
     * is returned by toString.
     */
    private String name = null;
    private String prefix = null;
    private String namespace = null;
    /**
     * Maps each content id to the bytes its xop:Include points at. getBinaryDataLink fills it;
     * write() clears it at the start and drains it as MIME parts at the end.
     */
    private IXDictionary binaryData = new IXDictionary();
    /**
     * Local names, compared case-insensitively, whose elements each become a separate dictionary
     * in the parsed response's "items" list.
     */
    private String[] xmlListElements = { "TransactionInfo", "SponsorshipTransactionInfo", "DeviceInfo", "ServiceProviderInfo", "MetaDataItem", "DataItem" };

    /**
     * Takes effect for any later read(), because the handler consults this field while it parses.
     * The array is stored, not copied.
     */
    public void setXmlListElements(String[] xmlListElements) {
        this.xmlListElements = xmlListElements;
    }

    /**
     * Turns utterance tables into a list where each entry ends with ";". With word boundaries,
     * only entries that carry a "word" are used, as WORD,START,DURATION; without, only entries
     * lacking a word are used, as START,DURATION. For [{word "one", start a, duration b}, {start
     * c, duration d}], true gives "one,A,B;" and false gives "C,D;", where each capital letter is
     * Strings.getTimeString of the matching value. A null vector, or no matching entry, gives "".
     */
    public static String timingDataToString(Vector utterances, boolean withWordBoundaries) {

        String timingDataString = "";

        if (utterances != null) {

            int count = utterances.size();

            for (int id = 0; id < count; id++) {

                // Each element must be a Hashtable. Its "start" and "duration" are read as Double
                // and passed to Strings.getTimeString as they are.
                Hashtable utterance = (Hashtable) utterances.elementAt(id);

                Double start = (Double) utterance.get("start");
                Double duration = (Double) utterance.get("duration");
                String word = (String) utterance.get("word");

                if (withWordBoundaries) {
                    // for word boundaries the timings are WORD,START_TIME,DURATION

                    if (word != null) {
                        String timings = word + "," + Strings.getTimeString(start) + "," + Strings.getTimeString(duration);

                        timingDataString = timingDataString
                                + timings
                                + ";";
                    }
                } else {
                    // for the sentence boundary there will be no word listed, so therefore no need to put it
                    // in the string
                    if (word == null) {
                        String timings = Strings.getTimeString(start) + "," + Strings.getTimeString(duration);

                        timingDataString = timingDataString
                                + timings
                                + ";";
                    }
                }
            }
        }
        return timingDataString;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////////////////////

    public WebServiceRequest(String path, String action) {
        // Uses the identity namespace and the fixed SOAP path, and sends a plain text/xml body.
        this(path, XML_NAMESPACE_IDENTITYX, SOAP_PATH, action, false);
    }

    public WebServiceRequest(String path, String namespace, String soapPath, String action, boolean multipart) {
        super(path);

        this.namespace = namespace;
        // For a declaration like xmlns:idx="..." this yields "idx". A namespace with no ':'
        // followed by '=' gives null, and the request element is then written without a prefix.
        this.prefix = getPrefix(namespace);
        // For action "Enroll" the request element becomes EnrollRequest.
        this.name = action + "Request";
        this.multipart = multipart;

        // A multipart body is declared as multipart/related with an XOP XML start part, which
        // matches the framing that write() produces.
        if (multipart) {
            properties.put("Content-Type", "multipart/related;start-info=\"text/xml\";type=\"application/xop+xml\";boundary=\"" + MIME_BOUNDARY + "\"");
            properties.put("Accept-Encoding", MIME_ACCEPT_ENCODINGS);
        } else {
            properties.put("Content-Type", "text/xml; charset=utf-8");
        }
        // The SOAPAction header is <soapPath><action>, or <namespace url>/<action> when no soap path is given
        if (action != null) {
            // A given SOAP path takes precedence. The header is a plain concatenation, so the path
            // must already end with any separator it needs.
            if (soapPath != null) {
                properties.put("SOAPAction", soapPath+action);
            } else {
                // Without a SOAP path, the base URL is cut out of the namespace declaration, from
                // the first "http" up to the next double quote, and "/" plus the action is
                // appended. If either marker is missing, no SOAPAction header is set.
                int i = namespace.indexOf("http");
                if(i >= 0) {
                    int j = namespace.indexOf('\"', i);
                    if(j >= 0) {
                        String baseUrl = namespace.substring(i, j);
                        properties.put("SOAPAction", baseUrl + "/" + action);
                    }
                }
            }
        }
    }

    /**
     * Passes no SOAP path, so the SOAPAction header is derived from the URL inside the namespace
     * declaration.
     */
    public WebServiceRequest(String path, String namespace, String action, boolean multipart) {
        this(path, namespace, null, action, multipart);
    }

    /**
     * Same as the two-argument constructor, but lets the caller choose multipart framing.
     */
    public WebServiceRequest(String path, String action, boolean multipart) {
        this(path, XML_NAMESPACE_IDENTITYX, SOAP_PATH, action, multipart);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Private Methods
    // /////////////////////////////////////////////////////////////////////////

    private String beginTag(String name) {
        // Always uses "idx", not the prefix parsed from this request's namespace.
        return beginTag("idx", name);
    }

    /**
     * A null prefix gives an unprefixed tag, which is what write() produces when getPrefix found
     * no prefix.
     */
    private String beginTag(String prefix, String name) {
        StringBuffer xml = new StringBuffer();
        xml.append("<");
        if (prefix != null) {
            xml.append(prefix);
            xml.append(":");
        }
        xml.append(name);
        xml.append(">");
        return xml.toString();
    }

    /**
     * A close failure is only logged, so a stream whose bytes were already read does not abort
     * building the request.
     */
    private void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (IOException ex) {
            Log.info(ex.getMessage());
        }
    }

    /**
     * Case-insensitive linear search. The SAX handler calls it at both the start and the end of
     * each element.
     */
    private boolean isListElement(String name) {
        boolean retVal = false;
        for(int i=0; i < xmlListElements.length; i++) {
            if(xmlListElements[i].equalsIgnoreCase(name)) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    private String endTag(String name) {
        return endTag("idx", name);
    }

    /**
     * Replaces the five XML special characters, so "a<b" becomes "a&lt;b". Null stays null.
     */
    private static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private String endTag(String prefix, String name) {
        StringBuffer xml = new StringBuffer();
        xml.append("</");
        if (prefix != null) {
            xml.append(prefix);
            xml.append(":");
        }
        xml.append(name);
        xml.append(">");
        return xml.toString();
    }

    /**
     * Joins app name, OS, device version and library version with "/". The parts are inserted into
     * the XML without escaping.
     */
    private String getAppIdentifier() {
        return Device.getAppName() +
                "/" +
                Device.getOS() +
                "/" +
                Device.getVersion() +
                "/" +
                IXService.getVersion();
    }

    private String getAppUserIdentifier() {
        return IXService.getUniqueID();
    }

    /**
     * Only the "timings" entry is carried over. The table is empty when the factor has no
     * metadata or no timings.
     */
    private Hashtable getAudioMetadata(IXFactor factor) {
        // A new table is built, so adding to it never touches the factor's own metadata. Only the
        // audio timings travel with an audio item.
        Hashtable metadata = new Hashtable();
        Hashtable metadataProvided = factor.getMetadata();
        if (metadataProvided != null) {
            Object timings = metadataProvided.get("timings");
            if (timings != null) {
                metadata.put("timings", timings);
            }
        }
        return metadata;
    }

    private String getBinaryDataLink(byte[] data) {
        // A null array gives a null link and stores nothing. writeStepResultData then leaves out
        // the Data element.
        String link = null;
        if (data != null) {
            String contentId = getContentId();
            // The id is the key later written as the part's Content-Id, and also the cid: target
            // of the include element below.
            binaryData.put(contentId, data);
            link = "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:" + contentId + "\" />";
        }
        return link;
    }

    private String getContentId() {
        // The id is the decimal text of a random int, so it may be negative, for example "-42".
        Random random = new Random();
        return "" + random.nextInt();
    }

    private Hashtable getImageMetadata(IXFactor factor, String matchResults) {
        // Unlike the audio case, this works on the table that getMetadata returns: it puts
        // MatchResults into that table and returns the same table. The result string is added only
        // for a local image match.
        Hashtable metadata = factor.getMetadata();

        if (factor.isLocalImageMatch()) {
            if (matchResults != null) {
                metadata.put("MatchResults", matchResults);
            }
        }

        return metadata;
    }

    private String getPrefix(String namespace) {
        String prefix = null;
        // Takes the text between the first ':' and the next '='.
        int i = namespace.indexOf(":");
        if (i >= 0) {
            int j = namespace.indexOf('=', i);
            if (j >= 0) {
                prefix = namespace.substring(i + 1, j);
            }
        }
        return prefix;
    }

    private Hashtable getVideoMetadata(IXFactor factor) {
        // Video items carry the factor's metadata unchanged, including any "timings" vector.
        return factor.getMetadata();
    }

    private String tag(String name, String value) {
        // These overloads fix the prefix to "idx". The value is inserted without escaping.
        return tag("idx", name, value);
    }

    private String tag(String name, boolean value) {
        // A boolean is written as "true" or "false".
        return tag("idx", name, value ? "true" : "false");
    }

    /**
     * Writes NAME containing a Data element and then a VoiceFormat element. In multipart mode Data
     * holds a link to a MIME part. Otherwise it holds the Base64 text inline, and a null encoding
     * leaves Data empty.
     */
    private void writeAudioData(OutputStream os, String name, byte[] audio)
            throws IOException {
        os.write(("<idx:" + name + "><idx:Data>").getBytes());
        if (multipart) {
            if (audio != null) {
                writeBinaryDataLink(os, audio);
            }
        } else {
            byte[] audioBase64 = Base64.encode(audio);
            if (audioBase64 != null) {
                os.write(audioBase64);
            }
        }
        // The format element is written even when Data ended up empty.
        os.write(("</idx:Data>" + "<idx:VoiceFormat>" + Device.getAudioFormat() + "</idx:VoiceFormat>" + "</idx:" + name + ">")
                .getBytes());
    }

    /**
     * Opens the results wrapper; writeEndResult must follow once all step results are written. The
     * script identifier is written only when the factor has a script.
     */
    private void writeBeginResult(OutputStream os, IXScript script) throws IOException {
        writeString(os, beginTag("CaptureScriptResults"));
        if (script != null) {
            writeString(os, tag("CaptureScriptIdentifier", script.getName()));
        }
    }

    /**
     * Pairs with writeEndStepResult. Each factor gets one step element that holds its data items.
     */
    private void writeBeginStepResult(OutputStream os, String id) throws IOException {
        writeString(os, beginTag("CaptureStepResult"));
        if (id != null) {
            writeString(os, tag("Identifier", id));
        }
    }

    private void writeBinaryDataLink(OutputStream os, byte[] data) throws IOException {
        String link = getBinaryDataLink(data);
        if (link != null) {
            os.write(link.getBytes());
        }
    }

    private void writeEndResult(OutputStream os) throws IOException {
        writeString(os, endTag("CaptureScriptResults"));
    }

    private void writeEndStepResult(OutputStream os) throws IOException {
        writeString(os, endTag("CaptureStepResult"));
    }

    /**
     * Same shape as writeAudioData, with the image format from Device written in an ImageType
     * element after the data.
     */
    private void writeImageData(OutputStream os, String name, byte[] image)
            throws IOException {

        os.write(("<idx:" + name + "><idx:Data>").getBytes());

        if (multipart) {
            if (image != null) {
                writeBinaryDataLink(os, image);
            }
        } else {
            byte[] imageBase64 = Base64.encode(image);
            if (imageBase64 != null) {
                os.write(imageBase64);
            }
        }

        os.write(("</idx:Data>" + "<idx:ImageType>" + Device.getImageFormat() + "</idx:ImageType>" + "</idx:" + name + ">")
                .getBytes());
    }

    /**
     * Every stream-valued entry of the factor's result becomes an audio data item named by its
     * key; other values are ignored. If reading or compressing throws, the bytes stay null and the
     * item is still written, just without a Data element. Each item carries the factor's full
     * metadata, so any timings are rendered with word boundaries only when the key is "audio".
     */
    private void writeResultAudio(OutputStream os, IXFactor factor) throws IOException {
        Hashtable result = factor.getResult();
        Enumeration keys = result.keys();
        while (keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            Object source = result.get(name);
            if (source != null) {
                if (source instanceof DataInputStream) {
                    DataInputStream audio = (DataInputStream) source;
                    if (audio != null) {
                        byte[] audioBytes = null;
                        try {
                            audioBytes = Audio.compress(Streams.read(audio));
                            closeStream(audio);
                            Log.debug("--- A: We have audio! ");
                        } catch (Exception ex) {
                            Log.debug(ex.getLocalizedMessage());
                        }
                        writeStepResultData(os, name, factor.getMetadata(), audioBytes);
                    }
                }
            }
        }
    }

    /**
     * Stream entries are sent as "image" items, except after a local match, when they are skipped.
     * Every other entry is cast to String. The "MatchResults" entry becomes an "image" item with
     * no data whose metadata holds the result. Any other string is sent as its UTF-8 bytes under
     * its own key.
     */
    private void writeResultImage(OutputStream os, IXFactor factor) throws IOException {
        Hashtable result = factor.getResult();
        Enumeration keys = result.keys();
        while (keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            Object source = result.get(name);
            if (source != null) {
                if (source instanceof DataInputStream) {
                    if (!factor.isLocalImageMatch()) {
                        DataInputStream image = (DataInputStream) source;
                        if (image != null) {
                            byte[] imageBytes = Streams.read(image);
                            closeStream(image);
                            Log.debug("--- We have an image! ");
                            writeStepResultData(os, "image", null, imageBytes);
                        }
                    }
                } else {
                    String value = (String) source;
                    if ("MatchResults".equals(name)) {
                        Hashtable metadata = getImageMetadata(factor, value);
                        writeStepResultData(os, "image", metadata, (byte[]) null);
                    } else {
                        writeStepResultData(os, name, factor.getMetadata(), value.getBytes("UTF-8"));
                    }
                }
            }
        }
    }

    /**
     * Builds one DataItem with an escaped Identifier, a Data element, and a MetaData block holding
     * one MetaDataItem per entry. Data goes in unescaped because the byte-array overload passes an
     * xop:Include element. Each metadata value is written as escaped String.valueOf text. A
     * "timings" value must be a Vector and is first rendered by timingDataToString, with word
     * boundaries only for the "audio" identifier. For identifier "audio" and timings [{word "hi",
     * start s, duration d}], the value becomes "hi,S,D;". Items follow the Hashtable's enumeration
     * order.
     */
    private void writeStepResultData(OutputStream os, String identifier, Hashtable metadata, String data) throws IOException {
        StringBuffer r = new StringBuffer();

        r.append("<idx:DataItem>");

        if (identifier != null) {
            r.append("<idx:Identifier>");
            r.append(escape(identifier));
            r.append("</idx:Identifier>");
        }

        if (data != null) {
            r.append("<idx:Data>");
            r.append(data);
            r.append("</idx:Data>");
        }

        if (metadata != null) {
            r.append("<idx:MetaData>");
            Enumeration keys = metadata.keys();
            while (keys.hasMoreElements()) {
                // MetaData item start
                String key = (String) keys.nextElement();
                r.append("<idx:MetaDataItem>");

                Object value = metadata.get(key);
                if (value != null) {
                    r.append("<idx:Name>");
                    r.append(escape(key));
                    r.append("</idx:Name>");

                    // Special handling for sound based items
                    boolean withWordBoundaries = ("audio".equals(identifier));

                    if ("timings".equals(key)) {
                        value = timingDataToString((Vector) value, withWordBoundaries);
                    }

                    r.append("<idx:Value>");
                    r.append(escape(String.valueOf(value)));
                    r.append("</idx:Value>");
                }

                // MetaData item end
                r.append("</idx:MetaDataItem>");
            }

            r.append("</idx:MetaData>");
        }

        r.append("</idx:DataItem>");

        writeString(os, r.toString());

    }

    /**
     * The bytes always go out as a MIME link, whatever the multipart flag. Null bytes give a
     * DataItem without Data.
     */
    private void writeStepResultData(OutputStream os, String identifier,
            Hashtable metadata, byte[] data) throws IOException {
        writeStepResultData(os, identifier, metadata, getBinaryDataLink(data));
    }

    /**
     * Hook that write() calls after the custom parameters and before the closing tags. It writes
     * straight to the stream, so an override must emit a well-formed fragment. It is empty here,
     * which leaves only the generic and custom parameters.
     */
    protected void onWriteBody(OutputStream os) throws IOException {

    }

    // /////////////////////////////////////////////////////////////////////////
    // Protected Methods
    // /////////////////////////////////////////////////////////////////////////

    protected void writeString(OutputStream os, String s) throws IOException {
        // Uses String.getBytes() with no charset argument, so the platform default encoding
        // applies.
        os.write(s.getBytes());
    }

    /**
     * Writes an unprefixed element. A null value becomes an empty element rather than the text
     * "null". The value is not escaped.
     */
    protected void writeTag(OutputStream os, String name, String value) throws IOException {
        if (value == null) {
            value = "";
        }
        writeString(os, tag(null, name, value));
    }

    /**
     * A given prefix is joined into both tags, so tag("idx", "Pin", "1") gives
     * <idx:Pin>1</idx:Pin>.
     */
    protected String tag(String prefix, String name, String value) {
        StringBuffer xml = new StringBuffer();

        if (prefix != null) {
            name = prefix + ":" + name;
        }

        xml.append("<");
        xml.append(name);
        xml.append(">");

        xml.append(value);

        xml.append("</");
        xml.append(name);
        xml.append(">");

        return xml.toString();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Methods required by Request base class
    // /////////////////////////////////////////////////////////////////////////

    /* (non-Javadoc)
     * @see com.qualevik.identityx.api.network.Request#read(java.io.InputStream, long)
     */
    @Override
    public Response read(InputStream in, long len) throws IOException {

        // Returns the handler's Response once parsing completes. Any failure in parser setup or in
        // parsing is logged and null is returned, so callers must handle null.
        Response response = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the handler receive local names without prefixes, so
            // idx:ReturnCode is stored under ReturnCode.
            spf.setNamespaceAware(true);
            // Keep the parser from resolving external entities in the response
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                Log.debug(e.getLocalizedMessage());
            }

            SAXParser sp;
            sp = spf.newSAXParser();

            // A new handler is made for each call, so dictionaries and list state from one
            // response never carry into the next.
            SAXDefaultHandler handler = new SAXDefaultHandler();

            sp.parse(in, handler); // InputStream, DefaultHandler

            response = handler.getResponse();
        } catch (Exception e) {
        	Log.exception(e, true);
        }
        return response;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns the request element name, for example "EnrollRequest".
        return name;
    }

    /* (non-Javadoc)
     * @see com.qualevik.identityx.api.network.Request#write(java.io.OutputStream)
     */
    @Override
    public void write(OutputStream os) throws IOException {

        // Drops links left from an earlier write, so only the items created during this call are
        // emitted as parts.
        binaryData.clear();

        StringBuffer r = new StringBuffer();

        r.append(XML_HEADER);
        r.append(SOAP_ENVELOPE_BEGIN);
        // The namespace declaration lands inside the Envelope start tag, which SOAP_BODY_BEGIN
        // then closes.
        r.append(this.namespace);
        r.append(SOAP_BODY_BEGIN);

        // Uses the prefix parsed from the namespace, unlike the helpers that always use idx.
        r.append(this.beginTag(prefix, name));

        // The de prefix is declared in SOAP_ENVELOPE_BEGIN.
        r.append("<de:GenericRequestParameters>");
        r.append("<de:ApplicationIdentifier>");
        r.append(getAppIdentifier());
        r.append("</de:ApplicationIdentifier>");
        r.append("<de:ApplicationUserIdentifier>");
        r.append(getAppUserIdentifier());
        r.append("</de:ApplicationUserIdentifier>");
        r.append("</de:GenericRequestParameters>");

		// Custom parameters
        r.append("<de:CustomParameters>");
        r.append("<de:CustomString1>");
        // Fall back to the session when no custom string is set
    	String customString1 = IXService.getCustomString1().isEmpty() ? RequestManager.getInstance().getSession() : IXService.getCustomString1();
        r.append(escape(customString1));
        r.append("</de:CustomString1>");
        r.append("<de:CustomString2>");
        // A new UUID is made on every write, so two writes of the same request differ here.
        r.append(Device.createUUID());
        r.append("</de:CustomString2>");
        r.append("</de:CustomParameters>");

        // Output XML body to stream
        if (multipart) {
            // In multipart mode the XML becomes the first MIME part, introduced by a delimiter and
            // its XOP headers.
            os.write(MIME_PART.getBytes());
            os.write(MIME_PART_TYPE.getBytes());
        }

        // Write body XML
        os.write(r.toString().getBytes());

        // Write additional body data
        onWriteBody(os);

        // Write XML footer to stream
        r.setLength(0);
        // The buffer is reused for the closing tags after the opening part has been flushed to the
        // stream.
        r.append(endTag(prefix, name));
        r.append(SOAP_BODY_END);
        r.append(SOAP_ENVELOPE_END);

        os.write(r.toString().getBytes());

        // Output binary data if there is any
        if (binaryData.size() > 0) {

            Log.debug("--- Binary data items: " + binaryData.size());

            // Parts follow the table's enumeration order. XOP matches each part to its include by
            // Content-Id, not by position.
            Enumeration keys = binaryData.keys();
            while (keys.hasMoreElements()) {
                String key = (String) (keys.nextElement());
                byte[] binary = binaryData.getByteArray(key);
                if (binary != null) {
                    // Each part has a delimiter, a Content-Id in angle brackets that matches the
                    // cid: href, an octet-stream type and binary transfer encoding, and then a
                    // blank line before the raw bytes.
                    os.write((MIME_PART + MIME_PART_ID + "<" + key + ">" + MIME_PART_TYPE_BINARY + MIME_PART_ENCODING_BINARY)
                            .getBytes());
                    os.write(binary);
                    Log.debug("--- Binary data written: " + binary.length);
                }
            }
        }

        // Close the multipart body
        if (multipart) {
            // The closing delimiter carries the trailing "--" that ends the multipart body.
            os.write(("\r\n\r\n--" + MIME_BOUNDARY + "--\r\n").getBytes());
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    public void writeAuthenticationCode(OutputStream os, String authenticationCode) throws IOException {
        os.write(("<idx:AuthenticationCode>" + escape(authenticationCode) + "</idx:AuthenticationCode>").getBytes());
    }

    /**
     * Writes a complete envelope by itself, without write(), the action element or binaryData. The
     * CSR goes inline as Base64 text, and the optional sponsor token is escaped.
     */
    public void writeCertificateRequest(OutputStream os, byte[] csr, String sponsorshipToken) throws IOException {
        StringBuffer r = new StringBuffer();

        r.append(XML_HEADER);
        r.append(SOAP_ENVELOPE_BEGIN);
        // Nothing is appended between the envelope begin and the body begin, so the Envelope tag
        // closes with only the soap and de declarations.
        r.append(SOAP_BODY_BEGIN);

        r.append("<InitApplication xmlns:ns3 =\"http://ws.authentication.identityx.qualevik.com/\">");

        r.append("<CertificateRequest>");

        r.append("<de:GenericRequestParameters>");
        r.append("<de:ApplicationIdentifier>");
        r.append(getAppIdentifier());
        r.append("</de:ApplicationIdentifier>");

        r.append("<de:ApplicationUserIdentifier>");
        r.append(getAppUserIdentifier());
        r.append("</de:ApplicationUserIdentifier>");
        r.append("</de:GenericRequestParameters>");

        r.append("<csrData>");
        r.append(Base64.encodeAsString(csr));
        r.append("</csrData>");

        r.append("<deviceUDID>");
        r.append(IXService.getUniqueID());
        r.append("</deviceUDID>");

        if (sponsorshipToken != null) {
            r.append("<sponsorToken>");
            r.append(escape(sponsorshipToken));
            r.append("</sponsorToken>");
        }

        r.append("</CertificateRequest>");
        r.append("</InitApplication>");

        r.append(SOAP_BODY_END);
        r.append(SOAP_ENVELOPE_END);

        os.write(r.toString().getBytes());
    }

    public void writeDeviceCode(OutputStream os, String code) throws IOException {
        // Null and empty codes write nothing, so the element is optional in the request.
        if ((code == null) || ("".equals(code))) {
            // Don't actually write if it's not there
        } else {
            os.write(("<idx:DeviceToken>"
                    + escape(code)
                    + "</idx:DeviceToken>").getBytes());
        }
    }

    public void writeDuressPin(OutputStream os, String pin) throws IOException {
        // Only write if it's present.
        if ((pin == null) || ("".equals(pin))) {
            // Don't actually write if it's not there
        } else {
            os.write(("<idx:DuressPin>"
                    + escape(pin)
                    + "</idx:DuressPin>").getBytes());
        }
    }

    /**
     * The token is sent as a name/value pair under the fixed name SPONSORSHIP_TOKEN.
     */
    public void writeEnrollData(OutputStream os, String token) throws IOException {
        os.write(("<idx:EnrollData>"
                + "<idx:Name>SPONSORSHIP_TOKEN</idx:Name>"
                + "<idx:Value>"
                + escape(token)
                + "</idx:Value>"
                + "</idx:EnrollData>").getBytes());
    }

    public void writeFaceData(OutputStream os, byte[] face) throws IOException {
        if (face != null) {
            writeImageData(os, "Face", face);
        }
    }

    /**
     * Each sample becomes its own FaceSamples element, in array order. Entries are not
     * null-checked here, unlike the voice arrays.
     */
    public void writeFaceLivenessData(OutputStream os, byte[][] faces) throws IOException {
        if (faces != null) {
            for (int i = 0; i < faces.length; i++) {
                writeImageData(os, "FaceSamples", faces[i]);
            }
        }
    }

    public void writeFraudFlag(OutputStream os, boolean fraudulent) throws IOException {
        os.write(("<idx:Fradulent>"
                + String.valueOf(fraudulent)
                + "</idx:Fradulent>").getBytes());
    }

    public void writePalmData(OutputStream os, byte[] palm) throws IOException {
        if (palm != null) {
            writeImageData(os, "Palm", palm);
        }
    }

    public void writePin(OutputStream os, String pin) throws IOException {
        // Only write if it's present.
        if ((pin == null) || ("".equals(pin))) {
            // Don't actually write if it's not there
        } else {
            os.write(("<idx:Pin>"
                    + escape(pin)
                    + "</idx:Pin>").getBytes());
        }
    }

    /**
     * Sends one video chunk as a single script result with one step. The first factor supplies the
     * script name and the step id, and the chunk's own stream and metadata form a "video" item.
     * The biometrics object must be an IXChunk with at least one factor, because
     * Vector.firstElement throws on an empty vector.
     */
    public void writeScriptDataChunk(OutputStream os, IXBiometrics biometrics) throws IOException {

        if (biometrics != null) {

            IXChunk chunk = (IXChunk) biometrics;
            Vector factors = chunk.getFactors();
            IXFactor factor;

            Log.debug("--- Chunk: " + factors.size());

            factor = (IXFactor) (factors.firstElement());
            if (factor != null) {
                String id = factor.getId();

                writeBeginResult(os, factor.getScript());
                writeBeginStepResult(os, id);

                DataInputStream videoStream = chunk.getStream();
                if (videoStream != null) {
                    // The stream is read fully and then closed directly, so a close failure
                    // propagates as IOException, unlike with closeStream.
                    byte[] videoBytes = Streams.read(videoStream);
                    videoStream.close();
                    Log.debug("--- C: We have a video chunk! " + (videoBytes != null ? videoBytes.length : 0));
                    writeStepResultData(os, "video", chunk.getMetadata(), videoBytes);
                }

                writeEndStepResult(os);
                writeEndResult(os);
            }
        }
    }

    /**
     * Writes one CaptureScriptResults for all factors, taking the script from the first factor,
     * with one CaptureStepResult per factor in order. Each factor's name picks how its result
     * table becomes data items. "number", or a name that matches no branch, still yields an empty
     * step element. Nothing is written for null biometrics or an empty factor list.
     */
    public void writeScriptResult(OutputStream os, IXBiometrics biometrics) throws IOException {

        if (biometrics != null) {

            Vector factors = biometrics.getFactors();
            int count = factors.size();
            if (count > 0) {

                writeBeginResult(os, ((IXFactor) factors.firstElement()).getScript());

                Log.debug("--- Factors: " + factors.size());

                for (int i = 0; i < count; i++) {
                    IXFactor factor = (IXFactor) factors.elementAt(i);
                    writeBeginStepResult(os, factor.getId());

                    String name = factor.getName();

                    Log.debug("--- Factor: " + i + ", " + name);

                    Hashtable result = factor.getResult();
                    // Both video names send the stream stored under the factor name as a "video"
                    // item with the factor's metadata. If an "audio" stream is present, it is
                    // compressed and sent as an "audio" item that carries only the timings.
                    if ("audio-video".equals(name) || "video".equals(name)) {
                        DataInputStream videoStream = (DataInputStream) result.get(name);
                        byte[] videoBytes = null;
                        if (videoStream != null) {
                            videoBytes = Streams.read(videoStream);
                            closeStream(videoStream);
                            Log.debug("--- We have video! ");
                        }
                        Hashtable metadata = getVideoMetadata(factor);
                        writeStepResultData(os, "video", metadata, videoBytes);

                        // The audio item is skipped entirely when there is no "audio" stream, but
                        // it is written without data if compression fails.
                        DataInputStream audioStream = (DataInputStream) result.get("audio");
                        if (audioStream != null) {
                            byte[] audioBytes = null;
                            try {
                                audioBytes = Audio.compress(Streams.read(audioStream));
                                closeStream(audioStream);
                                Log.debug("--- AV: We have audio! ");
                            } catch (Exception ex) {
                                Log.debug(ex.getLocalizedMessage());
                            }
                            metadata = getAudioMetadata(factor);
                            writeStepResultData(os, "audio", metadata, audioBytes);
                        }
                    } else if ("voice-face".equals(name)) {

                        DataInputStream imageStream;

                        // Is result image data fetched from server or created locally?
                        if (!factor.isLocalImageMatch()) {
                            // The image stream is stored under the factor name itself.
                            imageStream = (DataInputStream) result.get(name);
                            if (imageStream != null) {
                                try {
                                    byte[] imageBytes = Streams.read(imageStream);
                                    closeStream(imageStream);
                                    Log.debug("--- We have an image! ");
                                    writeStepResultData(os, "image", null, imageBytes);
                                } catch (Exception ex) {
                                    Log.debug(ex.getLocalizedMessage());
                                }
                            }
                        } else {
                            // After a local match no image is sent; the MatchResults string
                            // travels as metadata on an "image" item with no data.
                            Hashtable metadata = getImageMetadata(factor, (String) result.get("MatchResults"));
                            writeStepResultData(os, "image", metadata, (byte[]) null);
                        }

                        try {
                            // The entry under the factor name is removed so that writeResultAudio,
                            // which sends every stream entry as audio, does not treat the image
                            // stream as an audio item.
                            result.remove(name);
                        } catch (Exception ex) {
                            Log.debug(ex.getLocalizedMessage());
                        }

                        writeResultAudio(os, factor);
                    } else if ("face-password".equals(name)) {
                        // Handled the same way as "image": streams become image items unless
                        // matched locally, and strings are sent by key.
                        writeResultImage(os, factor);
                    } else if ("audio".equals(name)) {
                        DataInputStream audioStream = (DataInputStream) result.get(name);
                        if (audioStream != null) {
                            byte[] audioBytes = null;
                            try {
                                audioBytes = Audio.compress(Streams.read(audioStream));
                                closeStream(audioStream);
                                Log.debug("--- A: We have audio! ");
                            } catch (Exception ex) {
                                Log.debug(ex.getLocalizedMessage());
                            }
                            // Plain audio factors send the whole metadata table, not only the
                            // timings.
                            writeStepResultData(os, "audio", factor.getMetadata(), audioBytes);
                        }
                    } else if ("number".equals(name)) {

                        // Phone pin isn't sent to the server
                    } else if ("voice".equals(name)) {
                        writeResultAudio(os, factor);
                    } else if ("text".equals(name)) {
                        // Each value must be a String and is sent as UTF-8 bytes under its own
                        // key.
                        Enumeration keys = result.keys();
                        while (keys.hasMoreElements()) {
                            String key = (String) (keys.nextElement());
                            String value = (String) result.get(key);
                            if (value != null) {
                                writeStepResultData(os, key, factor.getMetadata(), value.getBytes("UTF-8"));
                            }
                        }
                    } else if ("image".equals(name)) {
                        writeResultImage(os, factor);
                    }

                    // Closed for every factor, including factors that wrote no items.
                    writeEndStepResult(os);
                }

                writeEndResult(os);
            }
        }
    }

    /**
     * Both values are escaped and written as two sibling elements.
     */
    public void writeSponsorshipData(OutputStream os, String sponsorshipIdentifier, String sponsorshipCode) throws IOException {
        os.write(("<idx:SponsorshipIdentifier>" + escape(sponsorshipIdentifier) + "</idx:SponsorshipIdentifier>"  + "<idx:SponsorshipCode>" + escape(sponsorshipCode) + "</idx:SponsorshipCode>").getBytes());
    }

    public void writeTokenData(OutputStream os, String token) throws IOException {
        os.write(("<idx:Token>"
                + escape(token)
                + "</idx:Token>").getBytes());
    }

    public void writeTransactionData(OutputStream os, String transactionId, String serviceProviderId, String customerId) throws IOException {
        // Same as the five-argument form, without a PolicyIdentifier.
        writeTransactionData(os, transactionId, serviceProviderId, customerId, null);
    }

    public void writeTransactionData(OutputStream os, String transactionId, String serviceProviderId, String customerId, String policyId) throws IOException {

        StringBuffer r = new StringBuffer();

        // Each id is written under two element names. The transaction id is skipped when null or
        // empty. The other ids are skipped only when null, so an empty string still produces empty
        // elements.
        if (!((transactionId == null) || ("".equals(transactionId)))) {
            r.append("<idx:ServiceProviderTransactionID>");
            r.append(escape(transactionId));
            r.append("</idx:ServiceProviderTransactionID>");

            r.append("<idx:TransactionIdentifier>");
            r.append(escape(transactionId));
            r.append("</idx:TransactionIdentifier>");
        }

        if (serviceProviderId != null) {
            r.append("<idx:ServiceProviderIID>");
            r.append(escape(serviceProviderId));
            r.append("</idx:ServiceProviderIID>");
            r.append("<idx:ServiceProviderIdentifier>");
            r.append(escape(serviceProviderId));
            r.append("</idx:ServiceProviderIdentifier>");
        }

        if (customerId != null) {
            r.append("<idx:CustomerIID>");
            r.append(escape(customerId));
            r.append("</idx:CustomerIID>");

            r.append("<idx:CustomerIdentifier>");
            r.append(escape(customerId));
            r.append("</idx:CustomerIdentifier>");
        }

        if (policyId != null) {
            r.append("<idx:PolicyIdentifier>");
            r.append(escape(policyId));
            r.append("</idx:PolicyIdentifier>");
        }

        os.write(r.toString().getBytes());
    }

    public void writeUpdateDevice(OutputStream os, IXBiometrics biometrics) throws IOException {
        if (biometrics != null) {
            // The device identifier is written unescaped and the blocked flag as "true" or
            // "false". Nothing is written when there is no device.
            if (biometrics.getDevice() != null) {
                StringBuffer r = new StringBuffer();
                r.append("<idx:BlockedDeviceIdentifier>");
                r.append(biometrics.getDevice().getIdentifier());
                r.append("</idx:BlockedDeviceIdentifier>");
                boolean blocked = biometrics.getDevice().isBlocked();
                r.append("<idx:BlockedIndicator>");
                r.append(String.valueOf(blocked));
                r.append("</idx:BlockedIndicator>");
                os.write(r.toString().getBytes());
            }
        }
    }

    public void writeUpdateFaceData(OutputStream os, byte[] face) throws IOException {
        if (face != null) {
            writeImageData(os, "FaceData", face);
        }
    }

    public void writeUpdatePalmData(OutputStream os, byte[] palm) throws IOException {
        if (palm != null) {
            writeImageData(os, "PalmData", palm);
        }
    }

    public void writeUpdateVoiceData(OutputStream os, byte[] voice) throws IOException {
        if (voice != null) {
            writeAudioData(os, "VoiceData", voice);
        }
    }

    /**
     * Null entries are skipped, and every other sample becomes a separate VoiceData element.
     */
    public void writeUpdateVoiceData(OutputStream os, byte[][] voice) throws IOException {
        if (voice != null) {
            for (int i = 0; i < voice.length; i++) {
                if (voice[i] != null) {
                    writeAudioData(os, "VoiceData", voice[i]);
                }
            }
        }
    }

    /**
     * userId is escaped and written under two element names. DeviceInfo follows with the device
     * id, an optional location, make, model, OS, framework version, a nested DeviceFeatures block
     * and the capability string. Version and Language come after DeviceInfo closes.
     */
    public void writeUserData(OutputStream os, String userId, double latitude, double longitude) throws IOException {

        String appVersion = Device.getVersion() + "/" + IXService.getVersion();

        StringBuffer r = new StringBuffer();

        r.append("<idx:ProfileIdentifier>");
        r.append(escape(userId));
        r.append("</idx:ProfileIdentifier>");
        r.append("<idx:ProfileID>");
        r.append(escape(userId));
        r.append("</idx:ProfileID>");

        r.append("<idx:DeviceInfo>");

        r.append("<idx:DeviceIdentifier>");
        r.append(IXService.getUniqueID());
        r.append("</idx:DeviceIdentifier>");

        // Float.MAX_VALUE marks an unknown location
        if ((latitude != Float.MAX_VALUE && longitude != Float.MAX_VALUE)) {
            // Float.MAX_VALUE is widened to double for the comparison, so only a coordinate equal
            // to exactly that value counts as unknown. The coordinate is written in Java's default
            // double format, for example 51.5.
            r.append("<idx:Latitude>");
            r.append(latitude);
            r.append("</idx:Latitude>");
            r.append("<idx:Longitude>");
            r.append(longitude);
            r.append("</idx:Longitude>");
        }

        r.append("<idx:DeviceMake>");
        r.append(Device.getManufacturer());
        r.append("</idx:DeviceMake>");
        r.append("<idx:DeviceModel>");
        r.append(Device.getModel());
        r.append("</idx:DeviceModel>");
        r.append("<idx:DeviceOSVersion>");
        r.append(Device.getOS());
        r.append("</idx:DeviceOSVersion>");
        r.append("<idx:DeviceFrameworkVersion>");
        r.append(appVersion);
        r.append("</idx:DeviceFrameworkVersion>");

        // Write device features element
        String frontCamera = tag("Frontal", Device.isVideoSupported());
        String orientation = tag("Orientation", String.valueOf(Device.getVideoOrientation()));
        String features = frontCamera + orientation;
        features = tag("CameraAttributes", features);

        String micro = tag("Microphone", true);
        String audio = tag("AudioAttributes", micro);

        features = features + audio;
        features = tag("DeviceFeatures", features);

        // Write capabilities
        r.append(features);

        // Each of the face, voice and pin activities is added when enrolled and removed otherwise,
        // but only when its script-based flag is set. The calls go to the object that
        // getCapabilities returns, and that object's toString is sent below.
        IXService service = IXService.getInstance();

        // Amend capabilities based on enrollment state.
        IXCapabilities capabilities = service.getCapabilities();

        // Face activity
        if (capabilities.isScriptBasedFaceVerification()) {
            if (service.isEnrolled()) {
                capabilities.addActivity("face");
            } else {
                capabilities.removeActivity("face");
            }
        }

        // Voice activity
        if (capabilities.isScriptBasedVoiceVerification()) {
            if (service.isEnrolled()) {
                capabilities.addActivity("voice");
            } else {
                capabilities.removeActivity("voice");
            }
        }

        // Pin activity
        if (capabilities.isScriptBasedPinVerification()) {
            if (service.isEnrolled()) {
                capabilities.addActivity("pin");
            } else {
                capabilities.removeActivity("pin");
            }
        }

        // Devices capabilities
        r.append("<idx:DeviceData>");
        r.append(tag("Name", "Capabilities"));
        // The capability text is sent as a DeviceData name/value pair without escaping.
        r.append(tag("Value", capabilities.toString()));
        r.append("</idx:DeviceData>");

        r.append("</idx:DeviceInfo>");

        r.append(tag("Version", service.getServiceVersion()));
        r.append(tag("Language", Device.getLanguage()));

        os.write(r.toString().getBytes());
    }

    /**
     * Element 0 must be the video bytes, which are always sent as a MIME link. When at least three
     * elements exist, elements 1 and 2 are IXDictionary utterances whose start and duration become
     * the Audio1 and Audio2 elements. With exactly two elements, the second is ignored. A null or
     * empty vector writes nothing.
     */
    public void writeVideoData(OutputStream os, Vector video) 	throws IOException {
        if (video != null && video.size() > 0) {
            os.write("<idx:Video><idx:Data>".getBytes());
            byte[] videoFile = (byte[]) video.elementAt(0);
            writeBinaryDataLink(os, videoFile);

            String result = "";
            result += "</idx:Data>";
            // Inside the outer Video element, a nested Video flag, Rotate and Audio are each
            // written as "true".
            result += "<idx:Video>";
            result += true;
            result += "</idx:Video>";
            result += "<idx:Rotate>";
            result += true;
            result += "</idx:Rotate>";
            result += "<idx:Audio>";
            result += true;
            result += "</idx:Audio>";

            if (video.size() > 2) {
                IXDictionary utterance1 = (IXDictionary) video.elementAt(1);
                IXDictionary utterance2 = (IXDictionary) video.elementAt(2);

                String utterance1Start = Strings.getTimeString(utterance1.getDouble("start"));
                String utterance1Duration = Strings.getTimeString(utterance1.getDouble("duration"));

                String utterance2Start = Strings.getTimeString(utterance2.getDouble("start"));
                String utterance2Duration = Strings.getTimeString(utterance2.getDouble("duration"));

                Log.debug("Video: Utterance: " + utterance1Start + ", " + utterance1Duration);
                Log.debug("Video: Utterance: " + utterance2Start + ", " + utterance2Duration);

                result += "<idx:Audio1Start>";
                result += utterance1Start;
                result += "</idx:Audio1Start>";
                result += "<idx:Audio1Duration>";
                result += utterance1Duration;
                result += "</idx:Audio1Duration>";
                result += "<idx:Audio2Start>";
                result += utterance2Start;
                result += "</idx:Audio2Start>";
                result += "<idx:Audio2Duration>";
                result += utterance2Duration;
                result += "</idx:Audio2Duration>";
            }

            os.write((result + "</idx:Video>").getBytes());
        }
    }

    public void writeVoiceData(OutputStream os, byte[] voice) throws IOException {
        if (voice != null) {
            writeAudioData(os, "Voice", voice);
        }
    }

    /**
     * Null entries are skipped, and every other sample becomes a separate Voice element.
     */
    public void writeVoiceData(OutputStream os, byte[][] voice) throws IOException {
        if (voice != null) {
            for (int i = 0; i < voice.length; i++) {
                if (voice[i] != null) {
                    writeAudioData(os, "Voice", voice[i]);
                }
            }
        }
    }

    /**
     * Needs at least two samples: the first is the text-dependent sample and the second the
     * text-independent one. Extra entries are ignored, and fewer than two write nothing.
     */
    public void writeVoiceLivenessData(OutputStream os, byte[][] voiceSamples) throws IOException {
        if ((voiceSamples != null) && (voiceSamples.length >= 2)) {
            writeAudioData(os, "textDependentVoice", voiceSamples[0]);
            writeAudioData(os, "textIndependentVoice", voiceSamples[1]);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Support classes
    // /////////////////////////////////////////////////////////////////////////

    private class SAXDefaultHandler extends DefaultHandler {

        /**
         * Text of the current element. It is cleared at every start and end tag, so it holds only
         * what follows the last tag seen.
         */
        private StringBuffer value = new StringBuffer();
        /**
         * One dictionary per list element met, in document order. It is published as "items".
         */
        private Vector list = new Vector();
        /**
         * True from a list element's start until any list element ends. While it is set, values go
         * to the newest list dictionary.
         */
        private boolean isAddingToList = false;

        /**
         * Result dictionary for fields outside list elements. Its code comes from ReturnCode,
         * falling back to responseCode. A missing or non-numeric code gives -1, so isValid holds
         * only for code 0. The message falls back from Message to responseMessage in the same way.
         */
        private Response main = new Response(WebServiceRequest.this) {
            @Override
            public int getCode() {
                String returnCode = getString("ReturnCode");
                if (returnCode == null) {
                    returnCode = getString("responseCode");
                }
                int code = -1;
                try {
                    code = Integer.parseInt(returnCode);
                } catch (Exception e) {
                }
                return code;
            }

            @Override
            public String getMessage() {
                String message = getString("Message");
                if (message == null) {
                    message = getString("responseMessage");
                }
                return message;
            }

            @Override
            public boolean isValid() {
                return getCode() == 0;
            }
        };

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // SAX may split one text node across several calls, so the pieces are appended.
            value.append(new String(ch, start, length));
        }

        @Override
        public void endDocument() throws SAXException {
            // The list is attached only when at least one list element was seen.
            if (list.size() > 0) {
                main.put("items", list);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            IXDictionary dictionary;
            // Nested list elements share one flag, so once an inner one ends, later fields of the
            // outer one go to the main dictionary.
            if (isAddingToList)
                dictionary = (IXDictionary) list.lastElement();
            else
                dictionary = main;

            String text = value.toString();

            // Empty text is skipped, but whitespace-only text, such as indentation after a
            // container's last child, is stored.
            if (!("".equals(text))) {
                // For a repeated name, an equal value is ignored while the entry is still a single
                // string. A different value turns the entry into a Vector, and later values are
                // appended even when equal. Values a, a, b, a give the Vector [a, b, a].
                Object existing = dictionary.get(localName);
                if (existing != null) {
                    if (existing instanceof Vector) {
                        ((Vector) existing).addElement(text);
                    } else if (!existing.equals(text)) {
                        Vector vector = new Vector();
                        vector.addElement(existing);
                        vector.addElement(text);
                        dictionary.put(localName, vector);
                    }
                } else {
                    // In debug mode only the first value stored under each name is printed.
                    if (IXService.getInstance().isDebugMode()) {
                        System.out.println("### " + localName + " = " + text);
                    }
                    dictionary.put(localName, text);
                }
            }

            // Reset isAddingToList flag
            if (isListElement(localName)) {
                // Cleared when any list element ends, after that element's own text has been
                // stored in its list dictionary.
                isAddingToList = false;
            }

            // Cleared so text after this end tag is not added to the next element.
            value.delete(0, value.length());
        }

        public Response getResponse() {
            return main;
        }

        /**
         * Starting a list element opens a new dictionary, so its child fields, and its own text,
         * land there until the flag is reset.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Text before a child element, such as indentation, is not part of its value.
            value.delete(0, value.length());

            // Need to make IXDictionary for list elements
            if (isListElement(localName)) {
                list.addElement(new IXDictionary());
                isAddingToList = true;
            }
        }
    }
}
