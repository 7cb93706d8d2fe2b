/**
 * The game's SineTable with its colour draws (nextRandom( 5 )) scripted: the
 * given colours first, then 0, 1, 2, 3, 4 over and over, which never lets two
 * neighbours of a pair stack match. Every other draw is 0.
 */
class ScriptedColours extends SineTable {
    private final int[] script;
    private int drawn;

    ScriptedColours(int... script) {
        this.script = script;
    }

    public int nextRandom(int bound) {
        // Other bounds get 0 without counting, so they never shift the colour script.
        if (bound != 5) {
            return 0;
        }
        // Script (1, 0) draws 1, 0, then 0, 1, 2.
        int colour = drawn < script.length ? script[drawn] : (drawn - script.length) % 5;
        drawn++;
        return colour;
    }
}
