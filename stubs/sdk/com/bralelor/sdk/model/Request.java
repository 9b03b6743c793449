// Stand-in for the platform's SDK: base of every request; carries the credential JSON.
package com.bralelor.sdk.model;

import lombok.Data;

@Data
public class Request {
    private String credential;
}
