/*
 * Request body for setting device properties on the device named by project, product and device
 * name. Unlike the query request, params here is one string rather than a list. It is stored as
 * given, with no check of its format.
 */
package com.example.pw_iot2.model.iot;

import java.io.Serializable;

public class ReqSetProperty implements Serializable {
    private String project_id;
    private String product_id;
    private String device_name;
    private String params;

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setProject_id(String project_id) {
        this.project_id = project_id;
    }

    public String getProject_id() {
        return project_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_name() {
        return device_name;
    }
}
