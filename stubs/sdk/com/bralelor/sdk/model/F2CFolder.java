// Stand-in for the platform's SDK: a VM folder.
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class F2CFolder {
    private String name;
    private String uuid;
}
