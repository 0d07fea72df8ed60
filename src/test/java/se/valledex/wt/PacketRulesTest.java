/*
 * Checks MyBitBuffer's bit packing, the header flags MyLocation picks against the previous point,
 * and how NetworkTask counts, retries and drops queued points while no packet can reach its host.
 */
package se.valledex.wt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static se.valledex.wt.AppHost.location;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedList;
import java.util.Queue;

/** The rules that the sent packets rest on. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    @Test
    public void bitBufferWritesMostSignificantFirstWithSignBiasAndCountsWholeBytes() {
        MyBitBuffer buf = new MyBitBuffer(4);
        // The three bits 101 fill the top of byte 0, giving 0xA0, and one partly used byte already
        // counts as used.
        buf.uput(5, 3);
        assertEquals(1, buf.getUsedBytes());
        // Signed fields carry a bias of 128 at eight bits: -128 becomes eight zero bits and 127
        // eight one bits, so 19 bits in all span 0xA0, 0x1F, 0xE0 and count as three bytes.
        buf.sput(-128, 8);
        buf.sput(127, 8);
        assertEquals(3, buf.getUsedBytes());
        assertArrayEquals(new byte[]{(byte) 0xA0, (byte) 0x1F, (byte) 0xE0, 0}, buf.getBuffer());
        buf.reset();
        assertArrayEquals(new byte[4], buf.getBuffer());
    }

    /** The header of a point written alone into a fresh buffer: its first five bits. */
    private static int header(MyLocation point, MyLocation prev) {
        MyBitBuffer buf = new MyBitBuffer(64);
        point.put(buf, prev);
        // Shifting the first byte right by three keeps its five high bits, where the flags sit.
        return (buf.getBuffer()[0] & 0xFF) >> 3;
    }

    @Test
    public void pointsAreAbsoluteFirstAndAfterGapsDeltasBetweenAndCarryTheCellIdWhenItChangesOrBecomesKnown() {
        NetworkStatus status = new NetworkStatus();
        status.setCid(4711);
        MyLocation first = new MyLocation(location(1_000_000, 59.33, 18.06), status);
        MyLocation second = new MyLocation(location(1_001_000, 59.33005, 18.0601), status);
        MyLocation late = new MyLocation(location(1_004_200, 59.3301, 18.0602), status);
        status.setCid(4712);
        MyLocation moved = new MyLocation(location(1_005_200, 59.33015, 18.0603), status);

        assertEquals(MyLocation.HIGH_RES_PRESENT | MyLocation.CELLID_PRESENT, header(first, null));
        assertEquals(MyLocation.HIGH_RES_PRESENT | MyLocation.DELTA_LOCATION_PRESENT, header(second, first));
        // 3.2 s after the previous point, so it is written absolute, without the delta flag; the
        // cell id has not changed, so it is not repeated.
        assertEquals(MyLocation.HIGH_RES_PRESENT, header(late, second));
        assertEquals(MyLocation.HIGH_RES_PRESENT | MyLocation.DELTA_LOCATION_PRESENT | MyLocation.CELLID_PRESENT,
                header(moved, late));

        // 3.141 s apart, but 3.2 s apart once each time is rounded to tenths.
        MyLocation roundedDown = new MyLocation(location(1_010_049, 59.33, 18.06), status);
        MyLocation roundedUp = new MyLocation(location(1_013_190, 59.33, 18.06), status);
        status.setCid(-1);
        MyLocation noCell = new MyLocation(location(1_014_190, 59.33, 18.06), status);
        status.setCid(4713);
        MyLocation cellKnown = new MyLocation(location(1_015_190, 59.33, 18.06), status);
        header(roundedDown, null);
        // Rounding 1010.049 s down to 1010.0 and 1013.190 s up to 1013.2 gives a 3.2 s gap, as
        // long as the one above that already ruled out a delta.
        assertEquals(MyLocation.HIGH_RES_PRESENT, header(roundedUp, roundedDown));
        // A cell id of -1 is not written.
        assertEquals(MyLocation.HIGH_RES_PRESENT | MyLocation.DELTA_LOCATION_PRESENT, header(noCell, roundedUp));
        // Going from -1 to a known id counts as a change, so the id is carried.
        assertEquals(MyLocation.HIGH_RES_PRESENT | MyLocation.DELTA_LOCATION_PRESENT | MyLocation.CELLID_PRESENT,
                header(cellKnown, noCell));
    }

    @Test
    public void unsentPointsAreRetriedAndDroppedWhenOlderThanFifteenSeconds() {
        NetworkStatus status = new NetworkStatus();
        Queue<MyLocation> queue = new LinkedList<>();
        // The .invalid top-level domain never resolves, so no send in this test can reach a
        // server.
        NetworkTask task = new NetworkTask(new Intent().putExtra("sendToServer", true)
                .putExtra("hostname", "no.such.host.invalid").putExtra("portnumber", 5000), status, queue);

        queue.add(new MyLocation(location(1_000_000, 59.33, 18.06), status));
        queue.add(new MyLocation(location(1_001_000, 59.33, 18.06), status));
        // run() is called on the test thread, so each pass finishes and sets its counters before
        // the next line.
        task.run();
        status.setCurrentLocation(location(1_002_000, 59.33, 18.06));
        queue.add(new MyLocation(status.getCurrentLocation(), status));
        task.run();
        assertEquals(2, status.getReTxPoints());
        status.setCurrentLocation(location(1_016_500, 59.33, 18.06));
        queue.add(new MyLocation(status.getCurrentLocation(), status));
        // Ages are taken from the current location at 1016.5 s: the points from 1000 s and 1001 s
        // are over 15 s old and dropped, while the one from 1002 s is 14.5 s old and retried once
        // more.
        task.run();

        // Each point counts as transmitted once, on its first send (two, then one, then one);
        // later sends count only as reTx, two in the second pass and one in the third.
        assertEquals(2 + 1 + 1, status.getTransmittedPoints());
        assertEquals(2, status.getDroppedPoints());
        assertEquals(2 + 1, status.getReTxPoints());
    }
}
