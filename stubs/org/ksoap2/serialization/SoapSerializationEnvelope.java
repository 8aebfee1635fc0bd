// Stand-in for ksoap2's SoapSerializationEnvelope, which writes a SOAP 1.1 request and reads its reply; not the real library.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** .NET services want the parameters in the method's namespace. */
    public boolean dotNet;
    private SoapObject request;
    private SoapObject response;
    private String fault;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /** The first child of the body's response element (the ...Result element). */
    public Object getResponse() throws SoapFault {
        if (fault != null) {
            throw new SoapFault(fault);
        }
        // Only the first child is returned here, whereas ksoap2's getResponse gives a Vector of
        // all children when the response element has more than one.
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    /** The request as a SOAP 1.1 envelope in UTF-8; used by HttpTransportSE. */
    public byte[] requestBytes() {
        // The constructor's version and each PropertyInfo's type are ignored, so this always
        // writes SOAP 1.1 with no xsi:type attributes, which ksoap2 adds unless implicitTypes is
        // set.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
                .append(dotNet ? "<" : "<m:").append(request.name)
                .append(dotNet ? " xmlns=\"" : " xmlns:m=\"").append(escape(request.namespace)).append("\">");
        for (PropertyInfo p : request.properties) {
            sb.append('<').append(p.name).append('>')
                    .append(p.value == null ? "" : escape(p.value.toString()))
                    .append("</").append(p.name).append('>');
        }
        return sb.append(dotNet ? "</" : "</m:").append(request.name)
                .append("></soap:Body></soap:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reads a reply envelope; used by HttpTransportSE. */
    public void parseResponse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        response = null;
        fault = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            readElement(parser);
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, null);
        boolean isFault = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
        Object body = readElement(parser);
        SoapObject element = body instanceof SoapObject ? (SoapObject) body : new SoapObject(null, parser.getName());
        if (isFault) {
            fault = "SOAP Fault";
            for (PropertyInfo p : element.properties) {
                if ("faultstring".equals(p.name)) {
                    fault = p.value.toString();
                }
            }
        } else {
            response = element;
        }
    }

    /** An element with child elements is a SoapObject of them in order; one with only text is that text. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject element = null;
        String namespace = parser.getNamespace();
        String name = parser.getName();
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (element == null) {
                    element = new SoapObject(namespace, name);
                }
                PropertyInfo child = new PropertyInfo();
                child.name = parser.getName();
                child.value = readElement(parser);
                element.addProperty(child);
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        // A text-only element comes back as a plain String; ksoap2 wraps it in a SoapPrimitive.
        return element != null ? element : text.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
