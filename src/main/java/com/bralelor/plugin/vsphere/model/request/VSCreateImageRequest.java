package com.bralelor.plugin.vsphere.model.request;

import com.bralelor.sdk.model.CreateImageRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The SDK's CreateImageRequest: the instance to make a template of, and the template's name and
 * description.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VSCreateImageRequest extends GetInstanceRequest {
    private String imageName;
    private String imageDescription;

    public VSCreateImageRequest(CreateImageRequest request) {
        super(request, request.getInstanceId());
        this.imageName = request.getImageName();
        this.imageDescription = request.getImageDescription();
    }
}
