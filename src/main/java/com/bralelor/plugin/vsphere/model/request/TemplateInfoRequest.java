/*
 * Names a template, with the credential and region taken from the base request.
 */
package com.bralelor.plugin.vsphere.model.request;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A template by name.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TemplateInfoRequest extends VsphereBaseRequest {
    private String templateName;
}
