// Stand-in for Minecraft's ImposterProtoChunk: a finished chunk seen as a proto chunk, writes passed on only when allowed.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Passes status, block reads and, only when allowWrites is set, block writes to the wrapped
 * LevelChunk; a refused write returns null.
 */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.m_7697_(), wrapped, wrapped.getBiomeRegistry(), wrapped.m_7103_());
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() { return wrapped; }

    @Override public ChunkStatus m_6415_() { return wrapped.m_6415_(); }

    @Override public BlockState m_8055_(BlockPos pos) { return wrapped.m_8055_(pos); }

    @Override public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        return allowWrites ? wrapped.m_6978_(pos, state, moved) : null;
    }
}
