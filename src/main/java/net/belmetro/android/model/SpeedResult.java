/*
 * Collects one speed test's measurements and its metadata. The ping, download and upload sub-tests
 * feed samples through the add methods, which keep running speeds, 500 ms buckets, peaks and ping
 * extremes; setters record connection, address and location details. phase follows the most recent
 * kind of sample and, together with the bucket counts, drives getProgressPercent. finish stamps
 * the total duration and sets phase to "fin". Download and upload speeds are accumulated amounts
 * divided by milliseconds since markDownloadStart or markUploadStart, so each mark should be made
 * before its phase's first sample.
 */
package net.belmetro.android.model;

public class SpeedResult {

    /**
     * Sizes the sample arrays: each holds maxSamples / 5 = 100 entries, but at most maxSamples /
     * 25 = 20 of them are ever filled.
     */
    final public int maxSamples = 500;

    long startTime;
    long sampleTime;
    long durationMs;
    public int serverId;

    public String label = "";
    public String host = "";


    public boolean valid;
    public String id;
    public int rowId;
    public int startSeconds;
    public long downloadStartTime;
    public long uploadStartTime;
    public float downloadSpeed;
    public float downloadPeak;
    public float uploadSpeed;
    public float uploadPeak;
    public float ping;
    public float pingMin;
    public float pingMax;

    public int downloadSampleCount;
    public int uploadSampleCount;
    public int pingSampleCount;

    public long downloadFirstTime;
    public long uploadFirstTime;

    public float[] downloadSamples;
    public float[] uploadSamples;
    public float[] pingSamples;

    public String phase;
    private long downloadBytes;
    private long uploadBytes;
    /**
     * Rough progress counter. Each ping sample adds 25, and each download or upload sample adds an
     * eighth of its value, truncated to int by the compound assignment.
     */
    int progressBytes;

    double latitude;
    double longitude;
    String isp;
    String ip;
    String extraInfo;

    public int fasterThan;
    String lanIp = "";
    int rating;
    String connectionType = "";
    String connectionSubtype = "";
    String connectionSsid = "";

    String country;
    String region;
    String city;
    String district;


    public SpeedResult() {
        valid = false;
        id = "";
        rowId = 0;
        startSeconds = 0;
        downloadStartTime = 0;
        uploadStartTime = 0;
        downloadSpeed = 0;
        downloadPeak = 0;
        uploadSpeed = 0;
        uploadPeak = 0;
        ping = 0;
        pingMin = 0;
        pingMax = 0;
        downloadSampleCount = 0;
        uploadSampleCount = 0;
        pingSampleCount = 0;

        downloadFirstTime = 0;
        uploadFirstTime = 0;

        downloadSamples = new float[maxSamples / 5];
        uploadSamples = new float[maxSamples / 5];
        pingSamples = new float[maxSamples / 5];

        phase = "";
        downloadBytes = 0;
        uploadBytes = 0;
        sampleTime = 0;
        startTime = 0;
        durationMs = 0;
        progressBytes = 0;
        latitude = 0;
        longitude = 0;
        serverId = 0;
        isp = "";
        ip = "";
        extraInfo = "";
        country = "";
        region = "";
        city = "";
        district = "";

        // startTime is the reference point for finish's durationMs, and startSeconds is the same
        // instant in whole epoch seconds.
        startTime = System.currentTimeMillis();
        startSeconds = (int)(startTime / 1000);
    }

    public float getDownloadSpeed() {
        return downloadSpeed;
    }

    public float getUploadSpeed() {
        return uploadSpeed;
    }

    public float getPing() {
        return ping;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int id) {
        serverId = id;
    }

    public int getStartSeconds() {
        return startSeconds;
    }

    public void setHost(String host) {
        this.host = host;
    }


    public void addPingSample(float val) {
        phase = "ping";
        progressBytes += 25;

        // After 20 samples, new values are dropped, but phase, progressBytes and ping still
        // update.
        if (pingSampleCount < maxSamples / 25) {

            pingSamples[pingSampleCount] = val;
            pingSampleCount++;
            // -1 marks min and max as unset, so the first sample sets both. For example, samples
            // 40, 25 and 60 give min 25 and max 60.
            pingMin = -1;
            pingMax = -1;
            //recalculate min and max
            for (int i = 0; i < pingSampleCount; i++) {
                if ((pingMin == -1) || (pingMin > pingSamples[i])) {
                    pingMin = pingSamples[i];
                }
                if ((pingMax == -1) || (pingMax < pingSamples[i])) {
                    pingMax = pingSamples[i];
                }
            }
        }

        //ping is minimum ping
        ping = pingMin;
    }

    public void markDownloadStart() {
        downloadStartTime = System.currentTimeMillis();
    }

    public void markUploadStart() {
        uploadStartTime = System.currentTimeMillis();
    }


    public void addDownloadSample(float val) {
        phase = "down";
        sampleTime = System.currentTimeMillis();
        // Compound assignment narrows the float sum back to long, dropping any fraction.
        downloadBytes += val;
        // Truncated to int by the compound assignment; for example, a sample of 8192 adds 1024.
        progressBytes += val / 8;
        // Skips the speed and bucket update when no millisecond has passed since the start mark,
        // which keeps the divisor above zero.
        if (sampleTime - downloadStartTime > 0) {
            // Both operands are long, so the fraction is lost before the value becomes a float;
            // for example, 1,000,000 over 400 ms gives 2500.
            downloadSpeed = (downloadBytes / (sampleTime - downloadStartTime));

            // The first timed sample opens bucket 0.
            if (downloadFirstTime == 0) {
                downloadFirstTime = sampleTime;
            }

            // Once 20 buckets are closed, samples still raise downloadSpeed but are no longer
            // bucketed.
            if (downloadSampleCount < maxSamples / 25) {
                //vzdy velkost vysledku do pola - su to bajty
                downloadSamples[downloadSampleCount] += val;

                //vzorkovaci krok hladiny 500ms
                if (sampleTime > (downloadFirstTime + 500)) {
                    // A bucket closes once a sample arrives more than 500 ms after it opened. That
                    // sample stays in the closed bucket, and the next bucket opens at its time.
                    downloadFirstTime = sampleTime;
                    downloadSampleCount++;

                    // The peak is the largest closed bucket; the bucket still open at index
                    // downloadSampleCount is not considered.
                    downloadPeak = -1;
                    //recalculate down peak
                    for (int i = 0; i < downloadSampleCount; i++) {
                        if ((downloadPeak == -1) || (downloadPeak < downloadSamples[i])) {
                            downloadPeak = downloadSamples[i];
                        }
                    }
                }
            }

        }
    }

    /**
     * Follows the same steps as addDownloadSample, using the upload fields: long accumulation,
     * truncated integer speed, and 500 ms buckets capped at 20.
     */
    public void addUploadSample(float val) {
        phase = "up";
        sampleTime = System.currentTimeMillis();
        uploadBytes += val;
        progressBytes += val / 8;
        if (sampleTime - uploadStartTime > 0) {
            uploadSpeed = (uploadBytes / (sampleTime - uploadStartTime));

            if (uploadFirstTime == 0) {
                uploadFirstTime = sampleTime;
            }

            if (uploadSampleCount < maxSamples / 25) {

                uploadSamples[uploadSampleCount] += val;

                //vzorkovaci krok hladiny 500ms
                if (sampleTime > (uploadFirstTime + 500)) {
                    uploadFirstTime = sampleTime;
                    uploadSampleCount++;
                    uploadPeak = -1;
                    //recalculate upload peak
                    for (int i = 0; i < uploadSampleCount; i++) {
                        if ((uploadPeak == -1) || (uploadPeak < uploadSamples[i])) {
                            uploadPeak = uploadSamples[i];
                        }
                    }
                }
            }
        }
    }

    public void setProgressBytes(int data) {
        progressBytes = data;
    }

    public void setDurationMs(long duration) {
        durationMs = duration;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getProgressBytes() {
        return progressBytes;
    }


    public void setFasterThan(int value) {
        fasterThan = value;
    }

    public String getLanIp() {
        return lanIp;
    }

    public void setLanIp(String value) {
        lanIp = value;
    }

    public int getRating() {
        return rating;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getConnectionSubtype() {
        return connectionSubtype;
    }

    public String getConnectionSsid() {
        return connectionSsid;
    }

    /**
     * The provider is stored as the ISP.
     */
    public void setConnection(String type, String subtype, String provider, String ssid) {
        connectionType = type;
        connectionSubtype = subtype;
        setIsp(provider);
        connectionSsid = ssid;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String value) {
        isp = value;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String value) {
        ip = value;
    }

    /**
     * Joins country with each non-empty region, city and district using ", "; for example, "A",
     * "", "C", "" gives "A, C". Country always comes first, even when it is empty.
     */
    public String formatLocation() {
        String text = country;

        if (region.length() > 0) {
            text += ", " + region;
        }
        if (city.length() > 0) {
            text += ", " + city;
        }
        if (district.length() > 0) {
            text += ", " + district;
        }
        return text;
    }

    public void setAddress(String country, String region, String city, String district) {
        // Concatenating with "" keeps every field non-null for formatLocation's length() calls; a
        // null argument is stored as the text "null".
        this.country = "" + country;
        this.region = "" + region;
        this.city = "" + city;
        this.district = "" + district;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public void finish() {
        // Measured from construction, so it covers every phase rather than a single sub-test.
        durationMs = System.currentTimeMillis() - startTime;
        phase = "fin";
    }

    public int getProgressPercent() {
        int result = 0;
        // Any phase outside the listed cases leaves the result at 0.
        switch (phase) {

            case "":
                result = 0;
                break;

            case "ping":
                // Ping takes 0 to 10 percent; for example, 14 samples give (int)(14 / 20 * 10) =
                // 7.
                result = (int)(pingSampleCount / 20f * 10f);
                if (result > 10) result = 10;
                break;

            case "down":
                // Twelve buckets reach 10 + 35 = 45, and six give 10 + (int) 17.5 = 27. From 16
                // buckets on (10 + 46 = 56), the value is capped at 55.
                result = 10 + (int)(downloadSampleCount / 12f * 35f);
                if (result > 10 + 45) result = 10 + 45;
                break;

            case "up":
                // Starts at 55, so 12 buckets reach 90. Twenty buckets give 55 + 58 = 113, which
                // the check below cuts to 100.
                result = 45 + 10 + (int)(uploadSampleCount / 12f * 35f);
                break;


            case "fin":
                result = 100;
                break;

        }
        if (result > 100) {
            result = 100;
        }
        return result;
    }
}
