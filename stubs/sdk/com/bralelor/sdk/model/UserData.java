// Stand-in for the platform's SDK: the user data passed Base64-encoded to a launch (field names are the platform's).
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class UserData {
    private String cluster_name;
    private String cluster_role_name;
    private long server_id;
    private String agentInstallMethod;
}
