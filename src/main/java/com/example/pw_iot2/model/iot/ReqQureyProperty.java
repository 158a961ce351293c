/*
 * Request body for querying device properties: the project, product and device name pick the
 * device, and a list of property names says what to read. Values pass through the accessors
 * unchanged.
 */
package com.example.pw_iot2.model.iot;

import java.io.Serializable;
import java.util.List;

public class ReqQureyProperty implements Serializable {
    // 请求参数
    private String project_id;
    private String product_id;
    private String device_name;
    /**
     * Stored by reference, so later edits to the caller's list show up in this request.
     */
    private List<String> params;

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

    public void setParams(List<String> params) {
        this.params = params;
    }

    public List<String> getParams() {
        return params;
    }

}
