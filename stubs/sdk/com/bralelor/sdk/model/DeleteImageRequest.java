// Stand-in for the platform's SDK: request to delete an image.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DeleteImageRequest extends Request {
    private String imageId;
}
