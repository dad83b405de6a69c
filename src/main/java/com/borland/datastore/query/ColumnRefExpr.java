/*
 * Represents a column reference in an expression tree, holding up to four name parts and, once
 * bound, the resolved column info. bind resolves the name against the plan builder's head and tail
 * scopes, either to a source's row-id column for a variant reference or to a named column, and
 * records type and slot information in the current expression frame. evaluate later reads the
 * value through the query context using the bound column and nesting level. collectColumns and
 * relink let later plan steps swap the bound column for an entry of another column set.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.Column;

class ColumnRefExpr extends Expr implements TableBoundExpr {

	Identifier baseOperand;
	Identifier indexOperand;
	Identifier valueOperand;
	Identifier prefixOperand;

	/**
	 * Number of enclosing query levels this reference crosses; a nonzero value makes bind emit the
	 * outer-reference kind code instead of a level and slot.
	 */
	int nestingLevel;
	/**
	 * Bit 0x1 marks a variant reference and 0x2 a wildcard; 0x1000 and 0x2000 keep copies of them
	 * shifted by 12 so bind can restore them; 0x10 marks a clustered or auto-increment column.
	 */
	int flags;
	ColumnInfo column;
	RowSource tableExpr;

	/**
	 * Writes the qualifiers that are present in the order prefix, value, index, each followed by
	 * token 10, and then the base name.
	 */
	void writeSql(SqlWriter writer, int kwMode) {
		if (prefixOperand != null) {
			writer.appendKeyword(prefixOperand);
			writer.appendToken(10);
		}
		if (valueOperand != null) {
			writer.appendKeyword(valueOperand);
			writer.appendToken(10);
		}

		if (indexOperand != null) {
			writer.appendKeyword(indexOperand);
			writer.appendToken(10);
		}

		writer.appendKeyword(baseOperand);
	}

	void evaluate(QueryContext context) {
		// A column backed by its own expression evaluates that expression; otherwise the value for
		// this column at nestingLevel is stored into context.current.
		if (column.expr == null) {
			context.current.setVariant(context.getValue2(column, nestingLevel));
		}
		else {
			column.expr.evaluate(context);
		}
	}

	Column getColumn() {
		return column.column;
	}

	ColumnRefExpr(int kwType, Identifier baseOperand, Identifier indexOperand,
									 Identifier valueOperand, Identifier prefixOperand, int mode) {
		super(kwType);
		this.baseOperand = baseOperand;
		this.indexOperand = indexOperand;
		this.valueOperand = valueOperand;
		this.prefixOperand = prefixOperand;
		// Mode 251 sets the variant bit plus its saved copy (0x1001), and mode 32 sets the
		// wildcard bit plus its copy (0x2002); the saved copies survive the reset at the start of
		// bind.
		if (mode == 251) {
			flags |= 0x1001;
		}

		if (mode == 32) {
			flags |= 0x2002;
		}
	}

	boolean isWildcard() { return (flags & 2) != 0; }

	boolean isVariantRef() { return (flags & 1) != 0; }

	boolean isClusteredKey() {
		return (flags & 0x10) != 0;
	}

	void markColumnFlags() {
		Column c = column.column;
		// A column info with no backing Column is treated as a variant reference.
		if (c == null) {
			flags |= 1;
		}
		else if (c.isClusteredOrAutoIncrement()) {
			flags |= 0x10;
		}
	}

	Expr bind(PlanBuilder context, int clause) {
		// Rebinds when unbound or when the builder is ordered; an already bound reference in an
		// unordered builder goes straight to process.
		if (column == null || context.ordered) {
			if (prefixOperand != null) {
				QueryError.raiseError3035(this.position);
			}
			// In an ordered builder, an unqualified reference takes the keyColumn of its previous
			// binding as its qualifier, so rebinding resolves within that node.
			if (indexOperand == null && context.ordered && column != null) {
				this.indexOperand = ((QueryNode) column).keyColumn;
			}

			// Drops the binding and restores bits 0x1 and 0x2 from their saved copies: flags
			// 0x1011 becomes 0x1010, then 0x1011 again.
			column = null;
			flags &= ~0x3;
			flags |= (flags >> 12) & 0x3;

			// A variant reference binds to the row column of the qualifying node, or of the head's
			// default node when unqualified.
			if ((flags & 1) != 0) {

				QueryNode node = indexOperand != null
												 ? context.head.find(indexOperand, null, valueOperand)
												 : context.head.defaultNode;

				if (node != null) {
					DataSetAccessor s = node.getSource();
					if (s != null) {
						column = s.rowColumn();
						// the row id of the source's cursor slot, the level its columns have
						column.level = column.slot = s.firstColumn() != null ? s.firstColumn().level : 0;
						// Negative indexes encode the level (level 0 gives -1, level 2 gives -3),
						// so relink, which acts only on altIndex >= 0, leaves this binding
						// unchanged.
						column.index = column.altIndex = -(1 + column.level);
						tableExpr = indexOperand != null ? context.head.tableRef : context.head.top;
					}
				}
				else if (indexOperand != null) {
					// No node found: a qualified name reports error 3053 with its qualifier, an
					// unqualified one error 3017.
					QueryError.raiseError3053(this.position,
																	indexOperand, valueOperand,
																	84);
				}
				else {
					QueryError.raiseError3017(this.position);
				}
			}

			if (column == null) {
				this.nestingLevel = 0;
				QueryNode source = null;
				Identifier child = indexOperand;

				if (context.tail != null) {
					source = context.tail.resolveName(baseOperand, valueOperand, child, this);
				}

				// Unresolved: with an outer scope, an unqualified name stays unbound and is
				// returned; otherwise the error separates an unknown name (3046), an unknown
				// qualifier (3053) and a known qualifier lacking the column (qualified 3046).
				if (source == null) {
					if (!(context.hasOuter && indexOperand == null)) {
						if (indexOperand == null) {
							QueryError.raiseError3046(this.position, baseOperand);
						}
						else if (context.head.resolveName(indexOperand, null, valueOperand, this) ==
						  null) {
							QueryError.raiseError3053(this.position,
																			indexOperand, valueOperand,
																			84);
						}
						else {
							QueryError.raiseQualifiedError3046(this.position, baseOperand,
																	indexOperand, valueOperand);
						}
					}
					return this;
				}
				column = source.getColumnRef();
				// The resolved column's flags are merged in, and a clustered or auto-increment
				// column adds 0x10 as markColumnFlags does.
				flags |= column.flags;
				if (column.column != null && column.column.isClusteredOrAutoIncrement()) {
					flags |= 0x10;
				}
			}
		}
		context.process(this);

		// The frame takes the column's type and a kind code, also stored as this expression's
		// kind: at nesting 0 the level code combined with the slot bits of the index, otherwise
		// the fixed code 1073741824.
		ExprCode code = context.currentFrame();
		code.copyFrom(column.type);
		code.flags = super.kind =
								 ((nestingLevel == 0)
									? (ExprCode.forIndex(column.level) | (column.index & ExprCode.SLOT))
									: 1073741824);

		return this;
	}

	ColumnRefExpr toColumnRef() {
		return this;
	}

	boolean isUnbound() {
		return column == null;
	}

	public void setCorrespondingTableExpr(RowSource tableExpr) {
		this.tableExpr = tableExpr;
	}

	public void incrementLevel() {
		nestingLevel++;
	}

	/** A reference to the output of a query merged into its reader (SelectPlan.resolve) takes the column read there. */
	void collectColumns(ColumnInfo[] cols) {
		// The column is replaced by the entry at its own index only when the table's output holds
		// this very array, compared by identity.
		if (tableExpr != null && tableExpr.getOutput() != null && tableExpr.getOutput().columns == cols)
			column = cols[column.index];
	}

	void relink(ColumnInfo[] set) {
		if (column.altIndex >= 0)
			column = set[column.altIndex];
	}

	void incrementRefCount(int delta) {
		column.useCount++;
	}

	/** A reference released by its query keeps its column in the source (a view, a subquery). */
	void markUsedAt(int stackOffset) {
		// References left unbound, as an unqualified name under an outer scope can be, are
		// skipped.
		if (column != null)
			incrementRefCount(stackOffset);
	}
}
