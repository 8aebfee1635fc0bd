// Stand-in for ksoap2's SoapEnvelope, which names the SOAP version of a message; not the real library.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    protected final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
