/**
 * The three finder patterns of a symbol in 1/32 pixel. Each points array holds the centres of the
 * four corner modules of one pattern: rightPoints the top-left pattern at (6,0) (0,0) (0,6) (6,6),
 * leftPoints the top-right pattern at (6,s-7) (0,s-7) (0,s-1) (6,s-1), bottomPoints the
 * bottom-left pattern at (s-7,0) (s-7,6) (s-1,6) (s-1,0), as (row, column) of a symbol of size s.
 */
final class PatternResult
{
    Vec2i[] rightPoints = new Vec2i[4];
    Vec2i[] leftPoints = new Vec2i[4];
    Vec2i[] bottomPoints = new Vec2i[4];
    Vec2i rightCenter;
    Vec2i leftCenter;
    Vec2i bottomCenter;
    Vec2i center;
}
