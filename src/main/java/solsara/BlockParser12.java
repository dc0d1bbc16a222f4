package solsara;

/** Parser picked by {@link BlockParser#createInstance} for 12c and later; the block layouts it reads are BlockParser's. */
final class BlockParser12 extends BlockParser {
    BlockParser12() {
        reader = new BlockReader3();
    }
}
