// Stand-in for the platform's SDK: request to make an image (template) from an instance.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CreateImageRequest extends Request {
    private String instanceId;
    private String imageName;
    private String imageDescription;
}
