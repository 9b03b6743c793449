// Stand-in for the platform's SDK: a name and value offered as a choice.
package com.bralelor.sdk.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class F2CKeyPair {
    private String key;
    private String value;
}
