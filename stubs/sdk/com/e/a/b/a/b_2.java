// Name adapter: UIL's FailReason under its obfuscated name com.e.a.b.a.b (decompiled as b_2); wraps the real universal-image-loader 1.9.5 FailReason.
package com.e.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b_2 {
    final FailReason r;

    public b_2(FailReason r) { this.r = r; }

    /** getType() */
    public FailReason.FailType a() { return r.getType(); }
}
