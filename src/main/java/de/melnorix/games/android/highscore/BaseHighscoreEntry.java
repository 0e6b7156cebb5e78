/*
 * holds one score as a mutable bean whose accessors let JSONMarshaller and JSONUnmarshaller store
 * it. It offers three further views: digest feeds the score fields into a MessageDigest, valueMap
 * gives them as strings, and compareTo and equals order and identify entries. Ordering uses points
 * alone, while identity uses uuid alone.
 */
package de.melnorix.games.android.highscore;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * base of a highscore entry: who scored how much, when and how long it took.
 * entries are ordered by points and are the same when their uuid is the same.
 */
public class BaseHighscoreEntry implements Comparable<BaseHighscoreEntry> {

    private String name;
    private long points;
    private long time;
    private long duration;
    private String uuid;
    /**
     * sent and submitDate are kept out of digest and valueMap, so changing them alters neither.
     */
    private boolean sent;
    private long submitDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPoints() {
        return points;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public long getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(long submitDate) {
        this.submitDate = submitDate;
    }

    /**
     * feeds the score properties into the digest; subclasses append their own after these
     */
    public void digest(MessageDigest digest) {
        // nulls are fed as empty strings; the bytes use the platform default charset, and the
        // fields follow one another without separators in this fixed order.
        digest.update((name == null ? "" : name).getBytes());
        digest.update(Long.toString(points).getBytes());
        digest.update(Long.toString(time).getBytes());
        digest.update(Long.toString(duration).getBytes());
        digest.update((uuid == null ? "" : uuid).getBytes());
    }

    /**
     * score properties as strings under their property names, as they are pushed to the server
     */
    public Map<String, String> valueMap() {
        // a LinkedHashMap keeps the keys in insertion order: name, points, time, duration, uuid.
        Map<String, String> retval = new LinkedHashMap<String, String>();
        retval.put("name", name == null ? "" : name);
        retval.put("points", String.valueOf(points));
        retval.put("time", String.valueOf(time));
        retval.put("duration", String.valueOf(duration));
        retval.put("uuid", uuid == null ? "" : uuid);
        return retval;
    }

    @Override
    public int compareTo(BaseHighscoreEntry other) {
        // ascending by points; two entries with equal points compare as 0 even when equals says
        // they differ.
        return Long.compare(points, other.points);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseHighscoreEntry)) return false;
        String otherUuid = ((BaseHighscoreEntry) o).uuid;
        // only uuid counts: an entry with uuid "other" and 0 points equals any entry with uuid
        // "other", and two entries with null uuid are equal.
        return uuid == null ? otherUuid == null : uuid.equals(otherUuid);
    }

    @Override
    public int hashCode() {
        // matches equals, so a null uuid hashes to 0.
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public String toString() {
        return "BaseHighscoreEntry{" +
                "name='" + name + '\'' +
                ", points=" + points +
                ", time=" + time +
                ", duration=" + duration +
                ", uuid='" + uuid + '\'' +
                ", sent=" + sent +
                ", submitDate=" + submitDate +
                '}';
    }
}
