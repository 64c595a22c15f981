// Stand-in for the Baidu location SDK (com.baidu.location): LocationClientOption, what a LocationClient is asked for.
package com.baidu.location;

public class LocationClientOption {

    boolean needAddress;
    int scanSpan;

    /** Whether results carry a street address (getAddrStr). */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Milliseconds between fixes; below 1000 the client locates once per start(). */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
