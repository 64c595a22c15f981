// Stand-in for the Baidu location SDK (com.baidu.location): LocationClientOption, what a LocationClient is asked for.
package com.baidu.location;

public class LocationClientOption {

    boolean needAddress;

    /** Whether results carry a street address (getAddrStr). */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
