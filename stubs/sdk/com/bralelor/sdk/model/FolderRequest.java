// Stand-in for the platform's SDK: request to create or delete a workspace folder.
package com.bralelor.sdk.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class FolderRequest extends Request {
    private String preFolderUuid;
    private String workspaceName;
    private String folderUuid;
}
