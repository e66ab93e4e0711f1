/**
 * One object of a level, as buildLevel reads it: its box, colour and type, whether it is a right
 * answer, and the label drawn for type 24.
 */
public final class LevelObject
{

    public int x;
    public int y;
    public int width;
    public int height;
    public int color;
    public byte type;
    public boolean correct;
    public String label;
}
