package info.obsanix.sally4.textbase;

/**
 * A stretch of a text document, from one row and column to another.
 */
public class TextRange {
	public static class Position {
		int row;
		int col;

		public Position(int row, int col) {
			this.row = row;
			this.col = col;
		}

		public int getRow() {
			return row;
		}

		public int getCol() {
			return col;
		}
	}

	Position start;
	Position end;

	public TextRange(int startRow, int startCol, int endRow, int endCol) {
		start = new Position(startRow, startCol);
		end = new Position(endRow, endCol);
	}

	public Position getStart() {
		return start;
	}

	public Position getEnd() {
		return end;
	}
}
