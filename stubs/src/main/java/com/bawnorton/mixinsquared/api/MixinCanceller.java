// Stand-in for MixinSquared's canceller API: a canceller says which mixins must not apply.
package com.bawnorton.mixinsquared.api;

import java.util.List;

public interface MixinCanceller {
    boolean shouldCancel(List<String> targetClassNames, String mixinClassName);
}
