// Stand-in for the platform's SDK: the guest initialisation steps a provider can support.
package com.bralelor.sdk.constants;

public enum InitMethod {
    ALLOCATE_IP,
    SET_HOSTNAME,
    ADD_DOMAIN,
    SET_PASSWORD
}
