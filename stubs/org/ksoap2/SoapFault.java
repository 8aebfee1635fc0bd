// Stand-in for ksoap2's SoapFault, the exception for a SOAP Fault in a reply; not the real library.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
