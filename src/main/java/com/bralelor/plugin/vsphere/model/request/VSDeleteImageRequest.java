package com.bralelor.plugin.vsphere.model.request;

import com.bralelor.sdk.model.DeleteImageRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The SDK's DeleteImageRequest; the image id is the template's name.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VSDeleteImageRequest extends VsphereBaseRequest {
    private String imageId;

    public VSDeleteImageRequest(DeleteImageRequest request) {
        super(request);
        this.imageId = request.getImageId();
    }
}
