// Stand-in for the platform's SDK: an image (template).
package com.bralelor.sdk.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class F2CImage {
    private String id;
    private String name;
    private String description;
    private String os;
    private String region;
    private Long diskSize;
}
