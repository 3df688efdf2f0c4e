package com.evlaria.home.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.BaseModel;

/**
 * A copy of a request with a body that failed (url, body, Volley method), carried by ApiError.
 */
@DatabaseTable(tableName = "failed_post_requests")
public class FailedPostRequest extends BaseModel {
    @DatabaseField
    private String url;

    @DatabaseField
    private String body;

    @DatabaseField
    private int method;

    public FailedPostRequest() {
    }

    public FailedPostRequest(String url, String body, int method) {
        this.url = url;
        this.body = body;
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public int getMethod() {
        return method;
    }
}
