public final class Figure
{

	VersionReader renderer;
	GrayImage matrix;
	
	
	Vec2i[] points;

	public Figure(GrayImage matrix, PieceShape shape, VersionReader renderer)
	{
		this.matrix = matrix;
		points = shape.points;
		this.renderer = renderer;
	}
}
