/**
 * Groups an image, a reader and the shape's own points array, which is shared, not copied.
 */
public final class Figure
{

	VersionReader reader;
	GrayImage matrix;
	
	
	Vec2i[] points;

	public Figure(GrayImage matrix, BullseyeShape shape, VersionReader reader)
	{
		this.matrix = matrix;
		points = shape.points;
		this.reader = reader;
	}
}
