// Stand-in for the platform's SDK: a load balancer (none on this platform).
package com.bralelor.sdk.model;

public class F2CLoadBalancer {
}
