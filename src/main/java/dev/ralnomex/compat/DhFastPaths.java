package dev.ralnomex.compat;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gate for the Distant Horizons fast-path mixins.
 *
 * Each mixin is tied to the DH methods it depends on. Those methods are read from DH's jar and hashed, and the mixin only applies if every one of them
 * matches a known hash.
 */
public final class DhFastPaths {
    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-Compat");

    /** JVM property that switches the fast paths off. Default on; set to {@code false} to fall back to DH's own implementations. */
    public static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("ralnomex.dh.fastPaths", "true"));

    /**
     * Owners are dotted binary names. readClass turns them into resource paths, and the log trims
     * them to the part after the last dot.
     */
    private static final String REGION = "com.seibel.distanthorizons.common.wrappers.worldGeneration.mimicObject.DhLitWorldGenRegion_forge";
    private static final String CHUNK_WRAPPER = "com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper_forge";
    private static final String DATA_SOURCE = "com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2";
    private static final String ID_MAP = "com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap";
    private static final String LOD_BUILDER = "com.seibel.distanthorizons.core.dataObjects.transformers.LodDataBuilder";
    private static final String BIOME_WRAPPER = "com.seibel.distanthorizons.common.wrappers.block.BiomeWrapper_forge";
    private static final String DATA_INPUT = "com.seibel.distanthorizons.core.util.objects.dataStreams.DhDataInputStream";
    private static final String BLOCK_WRAPPER = "com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper_forge";
    private static final String LIGHT_STORAGE = "com.seibel.distanthorizons.core.wrapperInterfaces.chunk.ChunkLightStorage";
    private static final String ROUGH_SURFACE = "com.seibel.distanthorizons.common.wrappers.worldGeneration.DhRoughSurfaceGenerator_forge";
    // DH's FullDataOcclusionCuller.
    private static final String CULLER = "com.seibel.distanthorizons.core.dataObjects.transformers.FullDataOcclusionCuller";

    // Descriptors of the Minecraft types these methods take and return.
    private static final String CHUNK_ACCESS = "Lnet/minecraft/world/level/chunk/ChunkAccess;";
    /**
     * Descriptors are built by concatenation. For example "(II" + CHUNK_STATUS + ")" +
     * CHUNK_ACCESS gives (II)-then-ChunkStatus in, ChunkAccess out, which matches a three-argument
     * overload.
     */
    private static final String CHUNK_STATUS = "Lnet/minecraft/world/level/chunk/ChunkStatus;";
    private static final String BLOCK_STATE = "Lnet/minecraft/world/level/block/state/BlockState;";

    // Descriptors of DH's own types, used to tell overloads apart.
    private static final String DH_BLOCK = "Lcom/seibel/distanthorizons/core/wrapperInterfaces/block/IBlockStateWrapper;";
    private static final String DH_LEVEL = "Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/ILevelWrapper;";
    private static final String DH_BLOCK_IMPL = "Lcom/seibel/distanthorizons/common/wrappers/block/BlockStateWrapper_forge;";

    /** One DH method, by owner, name and descriptor (or {@code null}), and the hashes its bytecode is known to have. */
    private record Requirement(String owner, String name, String desc, List<String> hashes) {}

    /**
     * List.of rejects null elements, so every hash must be non-null. The descriptor itself may be
     * null.
     */
    private static Requirement req(String owner, String name, String desc, String... hashes) {
        return new Requirement(owner, name, desc, List.of(hashes));
    }

    // Occlusion culling, shared by both culling mixins.
    private static final List<Requirement> CULL_TABLE = List.of(
        req(CULLER, "isTranslucent", null, "bb424f5ae1bd1ca7"),
        req(CULLER, "cullHiddenDatapointsInColumn", null, "ba2fee5e493ea567"),
        req(CULLER, "checkOcclusion", null, "6239188834e3be3b"),
        req(DATA_SOURCE, "updateFromDataSource", null, "71e2220ffb454618"),
        req(ID_MAP, "getBlockStateWrapper", null, "5d005b239ef242fa"),
        req(ID_MAP, "getEntry", null, "1548f370ea903aef"));

    /** Per-mixin list of every DH method that mixin depends on, keyed by the mixin's simple name. */
    private static final Map<String, List<Requirement>> REQUIREMENTS = Map.of(
        "MixinDhRegionFastChunk", List.of(
            req(REGION, "m_6325_", "(II)" + CHUNK_ACCESS, "3e360bfb026b3ab5"),
            req(REGION, "m_46819_", "(II" + CHUNK_STATUS + ")" + CHUNK_ACCESS, "d591e581879af093"),
            req(REGION, "m_6522_", "(II" + CHUNK_STATUS + "Z)" + CHUNK_ACCESS, "08e973dc21edaf67"),
            req(REGION, "getChunkAccess", null, "1a83f3e1025ddc70"),
            req(REGION, "dhHasChunk", null, "0a98438f5bd2cf33"),
            req(REGION, "dhGetChunk", null, "bd0c2ae845a3c77f"),
            req(CHUNK_WRAPPER, "getStatus", "(" + CHUNK_ACCESS + ")" + CHUNK_STATUS, "c4e206aa511f6d3d")),
        "MixinDhFullDataSourceRemap", List.of(
            req(DATA_SOURCE, "removeUnusedIdsAndRemap", null, "f39390aae6c717c0"),
            req(DATA_SOURCE, "relativePosToIndex", null, "3ad6a18b60a86870"),
            req(ID_MAP, "addIfNotPresentAndGetId",
                "(Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IBiomeWrapper;" + DH_BLOCK + ")I", "5d9cada962a1264f"),
            req(ID_MAP, "addIfNotPresentAndGetId",
                "(Lcom/seibel/distanthorizons/core/dataObjects/BlockBiomeWrapperPair;)I", "743b1ebbb5196e35"),
            req(ID_MAP, "getBiomeWrapper", null, "076560c51606abcc"),
            req(ID_MAP, "getBlockStateWrapper", null, "5d005b239ef242fa"),
            req(ID_MAP, "getEntry", null, "1548f370ea903aef")),
        "MixinDhLodBuilderBiome", List.of(
            req(LOD_BUILDER, "createFromChunk", null, "bda1d18aeb564b06"),
            req(CHUNK_WRAPPER, "getBiome", "(III)Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IBiomeWrapper;", "4a631e41c7312886"),
            req(BIOME_WRAPPER, "getBiomeWrapper", null, "8dacfbb7c4c3d60d")),
        "MixinDhLodBuilderRuns", List.of(
            req(LOD_BUILDER, "createFromChunk", null, "bda1d18aeb564b06"),
            req(LOD_BUILDER, "getXOrZSectionPosFromChunkPos", null, "dcacfaea83844a2e"),
            req(CHUNK_WRAPPER, "getBlockState",
                "(IIILcom/seibel/distanthorizons/core/wrapperInterfaces/misc/IMutableBlockPosWrapper;" + DH_BLOCK + ")" + DH_BLOCK, "0d0a5b5b1812d6b7"),
            req(CHUNK_WRAPPER, "getChunk", null, "cc4e8614beb3338a"),
            req(BLOCK_WRAPPER, "fromBlockState",
                "(" + BLOCK_STATE + DH_LEVEL + DH_BLOCK + ")" + DH_BLOCK_IMPL, "b5e66f4e8569f344"),
            req(BLOCK_WRAPPER, "fromBlockState",
                "(" + BLOCK_STATE + DH_LEVEL + ")" + DH_BLOCK_IMPL, "7b41062de9837eed"),
            req(BLOCK_WRAPPER, "isAir", "(" + BLOCK_STATE + ")Z", "cd573a3c997c5472"),
            req(CHUNK_WRAPPER, "getBiome", "(III)Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IBiomeWrapper;", "4a631e41c7312886"),
            req(BIOME_WRAPPER, "getBiomeWrapper", null, "8dacfbb7c4c3d60d"),
            req(CHUNK_WRAPPER, "getDhBlockLight", null, "87bde9cb8940212e"),
            req(CHUNK_WRAPPER, "getDhSkyLight", null, "ab4f3c08c4548f03"),
            req(CHUNK_WRAPPER, "getBlockLightStorage", null, "91d607cbb0a264f8"),
            req(CHUNK_WRAPPER, "getSkyLightStorage", null, "834dfdc360823b57"),
            req(LIGHT_STORAGE, "get", null, "d65b8ddeee057462"),
            req(BLOCK_WRAPPER, "equals", null, "5870348c193507a1"),
            req(BIOME_WRAPPER, "equals", null, "f503ff6b051ed28f")),
        "MixinDhChunkHeightMaps", List.of(
            req(CHUNK_WRAPPER, "createDhHeightMaps", null, "f30231ef7d64812e"),
            req(CHUNK_WRAPPER, "getBlockState",
                "(III)" + DH_BLOCK, "b3881b57e192f016"),
            req(BLOCK_WRAPPER, "fromBlockState",
                "(" + BLOCK_STATE + DH_LEVEL + ")" + DH_BLOCK_IMPL, "7b41062de9837eed"),
            req(BLOCK_WRAPPER, "isAir", "(" + BLOCK_STATE + ")Z", "cd573a3c997c5472"),
            req(BLOCK_WRAPPER, "isSolid", null, "99c4374e5c4b3d77"),
            req(BLOCK_WRAPPER, "getOpacity", null, "6339635929eb9813")),
        "MixinDhCullScope", CULL_TABLE,
        "MixinDhOcclusionCuller", CULL_TABLE,
        "MixinDhDataInputStream", List.of(
            req(DATA_INPUT,
                "create", "([BLcom/seibel/distanthorizons/api/enums/config/EDhApiDataCompressionMode;Lcom/seibel/distanthorizons/core/util/objects/pooling/PhantomArrayList$PhantomArrayListCheckout;)Lcom/seibel/distanthorizons/core/util/objects/dataStreams/DhDataInputStream;", "c087b67801ee3773")),
        "MixinDhRoughSurfaceDensity", List.of(
            req(ROUGH_SURFACE, "isNoiseSolidAtBlockPos", null, "e6df7990f00fdf5b")));

    // Class bytes, read once per class; an empty array means the class was not found.
    private static final Map<String, byte[]> CLASS_BYTES = new ConcurrentHashMap<>();

    /**
     * Static members only; never instantiated.
     */
    private DhFastPaths() {}

    /** Whether this is one of the Distant Horizons patches, regardless of whether its methods are recognised. */
    public static boolean governs(String mixinClassName) {
        // Only the simple name is compared, so mixins with the same simple name in different
        // packages share one entry.
        return REQUIREMENTS.containsKey(simpleName(mixinClassName));
    }

    /**
     * Whether a DH mixin should apply: the fast paths are enabled, Distant Horizons is active, and every method the mixin depends on hashes to one of its
     * known values. One unknown method is enough to leave the mixin out.
     */
    public static boolean allows(String mixinClassName) {
        var patch = simpleName(mixinClassName);
        // This is checked before any class is read, so with the fast paths off or DH absent no jar
        // is opened.
        if (!ENABLED || !DistantHorizonsCompat.active()) return false;
        // Only names for which governs() is true belong here. For any other name the map lookup
        // returns null and this loop throws.
        for (var r : REQUIREMENTS.get(patch)) {
            var hash = hashOf(r);
            // A method that cannot be read is treated like one that has changed.
            if (hash == null || !r.hashes().contains(hash)) {
                // Only the simple class name is logged. The hash is printed as null when the
                // method could not be read.
                LOGGER.info("[RalnoMex-Compat] [dh] {} left out: Distant Horizons' {}.{} is not the code it was checked against (hash {}). DH runs its own code there.",
                    patch, r.owner().substring(r.owner().lastIndexOf('.') + 1), r.name(), hash);
                return false;
            }
        }
        return true;
    }

    private static String hashOf(Requirement r) {
        try {
            // Class bytes are cached per owner, so several requirements on one DH class read the
            // jar only once. A missing class is stored as an empty array rather than null, because
            // ConcurrentHashMap does not store null values and a null result would make every
            // later lookup search the mod files again.
            var bytes = CLASS_BYTES.computeIfAbsent(r.owner(), DhFastPaths::readClass);
            // An empty array means the class was not found. It yields null, which allows() treats
            // the same as a changed method.
            return bytes.length == 0 ? null : ForeignBytecode.hash(bytes, r.name(), r.desc());
        } catch (Throwable t) {
            LOGGER.debug("[RalnoMex-Compat] [dh] could not hash {}.{}", r.owner(), r.name(), t);
            return null;
        }
    }

    /** Reads a class file from the first loaded mod file that contains it, or returns an empty array if none does or reading fails. */
    private static byte[] readClass(String className) {
        // A dotted binary name becomes a jar path. For example "a.b.C_forge" becomes
        // "a/b/C_forge.class".
        var resource = className.replace('.', '/') + ".class";
        try {
            for (ModFileInfo mod : LoadingModList.get().getModFiles()) {
                var path = mod.getFile().findResource(resource);
                // The first mod file that contains the resource wins, in the order the loading mod
                // list reports them.
                if (Files.exists(path)) return Files.readAllBytes(path);
            }
        } catch (Throwable t) {
            LOGGER.debug("[RalnoMex-Compat] [dh] could not read {}", className, t);
        }
        return new byte[0];
    }

    private static String simpleName(String className) {
        // Without a dot, lastIndexOf gives -1 and the whole string is returned. For example
        // "x.y.MixinDhCullScope" becomes "MixinDhCullScope".
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
