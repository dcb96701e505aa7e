/*
 * Declares a click callback that receives the clicked view and a target typed as one of seven
 * empty SpanTarget subclasses. The targets hold no data, so implementations can tell them apart
 * only by their class.
 */
package ui.accessibility;

import android.view.View;

/**
 * Marker target for span click handler.
 */
public interface SpanClickHandler {
    abstract class SpanTarget {
    }

    abstract class FirstSpanTarget extends SpanTarget {
    }
    abstract class SecondSpanTarget extends SpanTarget {
    }
    abstract class ThirdSpanTarget extends SpanTarget {
    }
    abstract class FourthSpanTarget extends SpanTarget {
    }
    abstract class FifthSpanTarget extends SpanTarget {
    }
    abstract class SixthSpanTarget extends SpanTarget {
    }
    abstract class SeventhSpanTarget extends SpanTarget {
    }
    boolean handleClick(View view, SpanTarget target);
}
