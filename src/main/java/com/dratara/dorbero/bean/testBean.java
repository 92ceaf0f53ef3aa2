package com.dratara.dorbero.bean;

/**
 * 测试数据: what ParseData.parseTest reads from a test frame.
 */
public class testBean {
    /**
     * 时间, as display text without the time-zone shift
     */
    private String time;
    /**
     * 速度
     */
    private Double speed;
    /**
     * 坡度
     */
    private int slope;
    /**
     * 最大速度
     */
    private Double maxSpeed;

    public void setTime(String time) {
        this.time = time;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public void setSlope(int slope) {
        this.slope = slope;
    }

    public void setMaxSpeed(Double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
}
