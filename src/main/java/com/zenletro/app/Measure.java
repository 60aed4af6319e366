/*
 * Holds one measurement record for a user: blood pressure readings, abi, pwv, spo2, a wave file
 * name and two timestamps. toJSON and parseJSON convert it to and from a JSONObject with
 * snake_case keys. Dates pass through DateUtil both ways. The wave File field takes part in
 * neither conversion.
 */
package com.zenletro.app;

import com.zenletro.app.util.DateUtil;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Measure {
    private int id;
    private int uid;
    /**
     * Readings are shorts, and parseJSON narrows the JSON ints by a cast, so a value above 32767
     * wraps; for example, 40000 becomes -25536.
     */
    private short bpHigh;
    private short bpLow;
    private short bpMean;
    private short abi;
    private short pwv;
    private short bpPlus;
    private short spo2;
    private String waveFile;
    private Date measureTime;
    private Date saveTime;
    /**
     * Held only in memory, because toJSON and parseJSON use waveFile and never this field.
     */
    private File wave;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public short getBpHigh() {
        return bpHigh;
    }

    public void setBpHigh(short bpHigh) {
        this.bpHigh = bpHigh;
    }

    public short getBpLow() {
        return bpLow;
    }

    public void setBpLow(short bpLow) {
        this.bpLow = bpLow;
    }

    public short getBpMean() {
        return bpMean;
    }

    public void setBpMean(short bpMean) {
        this.bpMean = bpMean;
    }

    public short getAbi() {
        return abi;
    }

    public void setAbi(short abi) {
        this.abi = abi;
    }

    public short getPwv() {
        return pwv;
    }

    public void setPwv(short pwv) {
        this.pwv = pwv;
    }

    public short getBpPlus() {
        return bpPlus;
    }

    public void setBpPlus(short bpPlus) {
        this.bpPlus = bpPlus;
    }

    public short getSpo2() {
        return spo2;
    }

    public void setSpo2(short spo2) {
        this.spo2 = spo2;
    }

    public String getWaveFile() {
        return waveFile;
    }

    public void setWaveFile(String waveFile) {
        this.waveFile = waveFile;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public Date getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(Date saveTime) {
        this.saveTime = saveTime;
    }

    public File getWave() {
        return wave;
    }

    public void setWave(File wave) {
        this.wave = wave;
    }

    /**
     * Each field maps to one key. A JSONException is printed, and the object built so far is still
     * returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("uid", uid);
            json.put("bp_high", bpHigh);
            json.put("bp_low", bpLow);
            json.put("bp_mean", bpMean);
            json.put("abi", abi);
            json.put("pwv", pwv);
            json.put("bp_plus", bpPlus);
            json.put("spo2",spo2);
            json.put("wave_file", waveFile);
            // Both times use the same DateUtil date-time pattern.
            json.put("measure_time", DateUtil.formatDate(measureTime, DateUtil.SDF_yyyy_MM_dd_HH_mm_ss));
            json.put("save_time", DateUtil.formatDate(saveTime, DateUtil.SDF_yyyy_MM_dd_HH_mm_ss));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * Returns null for null input. Missing numeric keys read as 0 and missing strings as the empty
     * string, since optInt and optString default that way.
     */
    public static Measure parseJSON(JSONObject json) {

        if (json == null)
            return null;
        Measure m = new Measure();
        m.setBpHigh((short)(json.optInt("bp_high")));
        m.setBpLow((short)(json.optInt("bp_low")));
        m.setBpMean((short)(json.optInt("bp_mean")));
        m.setAbi((short)(json.optInt("abi")));
        m.setPwv((short)(json.optInt("pwv")));
        m.setBpPlus((short)(json.optInt("bp_plus")));
        m.setId(json.optInt("id"));
        try {
            // Each date is parsed in its own try block, so a bad save_time leaves saveTime null
            // while measure_time and the other fields are still read.
            m.setSaveTime(DateUtil.parseDate(json.optString("save_time")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            m.setMeasureTime(DateUtil.parseDate(json.optString("measure_time")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        m.setSpo2((short) json.optInt("spo2"));
        m.setUid(json.optInt("uid"));
        // Kept as text; the wave File is not set here.
        m.setWaveFile(json.optString("wave_file"));
        return m;
    }
}
