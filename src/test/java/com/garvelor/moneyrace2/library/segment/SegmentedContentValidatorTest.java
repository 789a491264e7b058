/*
 * Checks SegmentedContentValidator.validate against contents parsed from JSON, each with a bucket
 * count and a list of eligible buckets. The player ids are chosen so the expected bucket follows
 * from their last digit. A count of 6 is expected to fail with InvalidSegmentedContentException.
 */
package com.garvelor.moneyrace2.library.segment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvelor.moneyrace2.library.UserStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A player's bucket comes from the last digit of the id; sizes outside 2..5 are refused. */
@RunWith(RobolectricTestRunner.class)
public class SegmentedContentValidatorTest {
    /**
     * Wraps parse with a fixed content id "c", so cases differ only in segmentsSize and the
     * eligibleSegments array.
     */
    private static SegmentedContent content(int size, String eligible) {
        return SegmentedContent.parse("{\"segmentedContentId\":\"c\",\"segmentsSize\":" + size
                + ",\"eligibleSegments\":" + eligible + "}");
    }

    @Test
    public void picksBucketFromLastDigit() throws Exception {
        // The last digit here is 7. The cases below expect bucket 3 of 4, which is why [0,1,2]
        // fails, and bucket 2 of 3.
        UserStore player = new UserStore("{\"_id\":\"ab12c7x\",\"name\":\"n\"}");
        assertTrue(SegmentedContentValidator.validate(player, content(4, "[3]")));
        assertFalse(SegmentedContentValidator.validate(player, content(4, "[0,1,2]")));
        assertTrue(SegmentedContentValidator.validate(player, content(3, "[2]")));
        // An id with no digit at all is expected to land in bucket 0 of 2.
        assertTrue(SegmentedContentValidator.validate(new UserStore("{\"_id\":\"abc\",\"name\":\"n\"}"), content(2, "[0]")));
    }

    @Test(expected = InvalidSegmentedContentException.class)
    public void refusesTooManySegments() throws Exception {
        // Six is one over the documented top of 5, so validate must throw.
        SegmentedContentValidator.validate(new UserStore("{\"_id\":\"1\",\"name\":\"n\"}"), content(6, "[0]"));
    }
}
