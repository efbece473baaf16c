/*
 * Keeps the three values as plain serializable fields. getAttachmentId, getUrl, getAttachmentUrl
 * and getSType read the same fields as getLevel, getRemark and getStartDate, so a value set
 * through one setter is returned under both names.
 */
package com.zalveno.ztteacher.model;

import java.io.Serializable;

/**
 * 上传结果：level = 文件id，remark = 文件地址，startDate = 文件类型（"1" 图片，"2" 视频）。
 * 其余 getter 是同样三个值在部分界面里的名字。
 */
public class InfoBean implements Serializable {
    private int level;
    private String remark;
    private String startDate;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int getAttachmentId() {
        return level;
    }

    public String getUrl() {
        return remark;
    }

    public String getAttachmentUrl() {
        return remark;
    }

    public String getSType() {
        return startDate;
    }
}
