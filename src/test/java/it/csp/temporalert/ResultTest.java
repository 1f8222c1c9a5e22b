/*
 * Unit test that a last-observed time given as yyyyMMddHHmm is read as UTC whatever the default
 * zone, and that an unparsable value leaves the previous time in place.
 */
package it.csp.temporalert;

import org.junit.Test;

import java.time.Instant;
import java.util.TimeZone;

import static org.junit.Assert.*;

public class ResultTest {

    @Test
    public void lastTimeObservedIsReadAsUtcAndKeptOnABadValue() {
        TimeZone local = TimeZone.getDefault();
        // A default zone that is not UTC makes a local-time parse show up as a shift of one or two
        // hours; the finally block restores the real zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            Result result = new Result();
            result.setLastTimeObserved("202407011530");
            long observed = Instant.parse("2024-07-01T15:30:00Z").toEpochMilli();
            assertEquals(observed, result.getLastTimeObserved().getTime());
            // "n.d." does not parse, so the time must still equal the one set before it.
            result.setLastTimeObserved("n.d.");
            assertEquals(observed, result.getLastTimeObserved().getTime());
        } finally {
            TimeZone.setDefault(local);
        }
    }
}
