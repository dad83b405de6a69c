/*
 * Recursive-descent parser that reads tokens from a KeywordTable scanner and builds statements,
 * row sources and expressions by calling factory methods on the Environment. Conditions descend
 * from parseOr through parseAnd, parseNot and parseComparison to parseExpression, parseMulTerm,
 * parseUnaryOp and parseUnary, so each level binds tighter than the one above it. Table sources
 * descend from parseSetExpr through parseJoinOperand, parseTableTerm and parseJoinChain to
 * parseTableFactor. Markers met anywhere are appended to the shared exprs list, and table
 * references go to schemas when that list exists; both are handed to the statement builders, and
 * parse calls reset before and after each statement to clear them. Where a token 13 can open
 * either a list or a query, the scanner is marked, one reading is tried, and on failure the
 * scanner is restored and the other reading tried, reporting whichever error reached further;
 * datatype syntax is left to the subclass through parseSqlType.
 */
package com.borland.datastore.query;

import java.io.ByteArrayInputStream;
import java.util.Locale;

// ----------------------
// ABSTRACT PARSER METHOD
// ----------------------
// The recognizer for datatype references is deferred to a subclass that
// understands how a datatype is written for that model.
abstract class ExpressionParser
{
    // ----------------
    // MISC DATA-FIELDS
    // ----------------
    int[]          marks;         // scanner state buffer used for backtracking
    /**
     * Changed only by parseSelectItem and reset: a named marker moves it from 0 to 1 and never
     * lowers it, a bare marker always sets 2, and reset returns it to 0.
     */
    int            state;         // marker state: 0=none, 1=named, 2=bare
    DataStoreModel model;         // pointer back to the database
    Environment    env;           // environment for exprs being created
    KeywordTable   tokens;        // the scanner/tokenizer
    /**
     * registerSchema appends to this list only when it is non-null, and reset sets it to null, so
     * table references are collected only if the list is supplied after reset and before parsing.
     */
    ExprList       schemas;       // table schemas denoted for the statement
    /**
     * Created on the first marker by addExpr, so it stays null for a statement without markers; it
     * is passed as the marker list to env.delete, env.update, env.query, env.wrapStatement and
     * both insert builders.
     */
    ExprList       exprs;         // markers denoted for the statement

    //-----------------------------
    // ROUTINE TO PARSE DATA TYPES
    // ----------------------------
    // This routine is to be implemented by the sub class that understands
    // datatypes for a given model.
    abstract TypedRefExpr parseSqlType ();

    // ---------------------
    // TOKEN SCANNING CHECKS
    // ---------------------
    final void raiseMismatch (int pos, int exp, int act)
    {
        // Reports the expected and actual tokens by their names together with the scan position;
        // expect uses it on a failed match and parseCase calls it directly to check a token
        // without consuming it.
        QueryError.raiseError3025(pos, KeywordTable.tokenName(exp), 
                         KeywordTable.tokenName(act));
    }
    /**
     * Tokens 3, 4 and 5 all count as an integer here; the scanner's long value is narrowed to int
     * by the cast before advancing, and any other token goes through expect(5), so that token is
     * named as expected and rc stays 0 on that path.
     */
    final int readInt ()
    {
        int rc = 0;

        switch (tokens.type)
        {
            case 3:
            case 4:
            case 5:
                rc = (int)tokens.longValue;
                tokens.next();
                break;
            
            default:
                expect(5);
        }

        return rc;
    }
    /**
     * Consumes the current token only when its type equals the argument and returns that type;
     * otherwise a mismatch is reported at the current position without advancing, and -1 is
     * returned only if raiseMismatch comes back.
     */
    final int expect (int token)
    {
        if (tokens.type == token)
        {
            tokens.next();
            return token;
        }

        raiseMismatch(tokens.position,token,tokens.type);
        return -1;
    }
    /**
     * Non-raising counterpart of expect: it consumes and returns true on a match, and otherwise
     * leaves the scanner where it was and returns false.
     */
    final boolean accept (int token)
    {
        if (tokens.type == token)
        {
            tokens.next();
            return true;
        }
        return false;
    }

    //-------------------------------------
    // ASSIGNMENT AND INSERT VALUE RECURSORS
    //-------------------------------------
    private final Expr parseExprPair ()
    {
        Expr left, right;
        int  pos;

        // The target is read by parseQualifiedOrCall, so it may be a qualified name or a call; the
        // position is taken before token 27 is required, so the assignment node points at that
        // operator rather than at the value. parseStatementWithList calls this once per list item.
        left = parseQualifiedOrCall();
        pos  = tokens.position;
        expect(27);
        right= parseOptionalBound();
        return env.assignment(pos,left,right);
    }
    private final Expr parseOptionalBound ()
    {
        int pos = tokens.position;
        // Three outcomes: token 108 gives null with no node, though the caller still adds that
        // null to its list; token 52 gives env.insertValue around a null literal; anything else
        // wraps a full arithmetic expression. pos is read before consuming, so every node points
        // at its first token.
        switch (tokens.type)
        {
            case 108:
                tokens.next();
                return null;

            case 52:
                tokens.next();
                return env.insertValue(pos,env.nullLiteral(pos));

            default:
                return env.insertValue(pos,parseExpression());
        }
    }

    //------------------------------
    // CRUD STATEMENT RECURSOR - DELETE
    //------------------------------
    final SqlStatement parseSimpleStatement ()
    {
        // The leading token is skipped without a check, so callers must dispatch here only after
        // seeing it; then token 56 and a table reference are required, and an optional condition
        // after token 57 is read with parseOr, the full condition grammar.
        int pos = tokens.position;
        tokens.next();
        expect(56);
        RowSource schema = parseTableRef();
        Expr   cond   = null;

        if (tokens.type == 57)
        {
            tokens.next();
            cond = parseOr();
        }

        // The marker list built while the condition was parsed goes along; it is null when no
        // marker appeared.
        return env.delete(pos,schema,cond,exprs);
    }

    //------------------------------
    // CRUD STATEMENT RECURSOR - UPDATE
    //------------------------------
    final SqlStatement parseStatementWithList ()
    {
        // As in parseSimpleStatement, the first token is skipped unchecked; a table reference and
        // token 106 must follow, then one or more assignment pairs, each further pair introduced
        // by token 11.
        int pos = tokens.position;
        tokens.next();
        RowSource   schema = parseTableRef();
        expect(106);
        // This local list shadows the marker field of the same name, which is why the final call
        // reaches the field explicitly as this.exprs.
        ExprList exprs = ExprList.create();
        exprs.add(parseExprPair());
        while (tokens.type == 11)
        {
            tokens.next();
            exprs.add(parseExprPair());
        }
        Expr cond = null;

        if (tokens.type == 57)
        {
            tokens.next();
            cond = parseOr();
        }

        return env.update(pos,schema,exprs,cond,this.exprs);
    }

    //-------------------------
    // PARSE AN INSERT STATEMENT
    //-------------------------
    final SqlStatement parseCreate (boolean isView)
    {
        int      pos,sqlpos;
        RowSource   ref,select,asselect;
        ExprList cols, insert;

        // The leading token is skipped unchecked and token 104 plus a table reference must follow;
        // after that come an optional bracketed part, then a values row or query unless one was
        // already read, and finally an optional suffix that sets isView.
        pos = tokens.position;
        tokens.next();
        expect(104);
        ref   = parseTableRef();
        cols  = null;
        select= null;
        asselect=null;

        if (tokens.type == 13)
        {
            // Either a column list or a parenthesized query.
            int[] saved = tokens.mark(null);
            // If the name list fails, the scanner is rewound to the saved mark and the same tokens
            // are read as a set expression; if that also fails, the error whose position lies
            // further along is thrown because it matched more input, and on equal positions the
            // name-list error wins.
            try
            {
                cols = parseParenList();
            }
            catch (QueryError qe)
            {
                tokens.restore(saved);
                try
                {
                    select = parseSetExpr(false);
                }
                catch (QueryError qe2)
                {
                    throw (qe.getPosition() < qe2.getPosition() ? qe2:qe);
                }
            }
        }

        // A source clause is read only when no query was found inside the brackets, so a column
        // list may still be followed by a query or values here.
        if (select == null)
        {
            switch (tokens.type)
            {
                // Token 108 must be followed by 109 and leaves both select and asselect null, so
                // insertValues receives a null row.
                case 108:

                    tokens.next();
                    expect(109);
                    break;

                case 109:

                    // The values row is read between tokens 13 and 14 with parseOptionalBound per
                    // item, so each item may be null, a null literal or an expression; sqlpos
                    // keeps the position of token 109 for the row node.
                    sqlpos = tokens.position;
                    expect(109);
                    expect(13);
                    insert = ExprList.create();
                    insert.add(parseOptionalBound());
                    while (tokens.type == 11)
                    {
                        tokens.next();
                        insert.add(parseOptionalBound());
                    }
                    expect(14);

                    asselect= env.valuesRow(sqlpos,insert);
                    break;

                // Any other token is read as a set expression with virtual false, so no marker
                // list can follow its select part.
                default: select = parseSetExpr(false);
            }
        }

        // The suffix is token 256 or 55, then 255 and 109; when present it forces isView to true
        // whatever the caller passed.
        if ((tokens.type == 256)
        ||  (tokens.type == 55))
        {
            tokens.next();
            expect(255);
            expect(109);
            
            isView = true;
        }

        // A query source takes priority when present; otherwise the values row is used, which is
        // null after the 108 form. Example: a column list followed by token 109 and a bracketed
        // list leaves select null, so insertValues gets cols and the row.
        return ((select != null)  ? env.insertQuery(pos,ref,cols,select ,this.exprs,isView)
                          : env.insertValues(pos,ref,cols,asselect,this.exprs,isView));
    }

    //-----------------------------------------------------------
    // CRUD STATEMENT SUBROUTINE - PARSE A PARENTHESIZED NAME LIST
    //-----------------------------------------------------------
    final ExprList parseParenList ()
    {
        // Items come from parseExprs, so each is a name or call built by parseQualifiedOrCall
        // rather than an arbitrary expression.
        expect(13);
        ExprList exprs = parseExprs();
        expect(14);
        return exprs;
    }

    //------------------------------------------------
    // SELECT STATEMENT RECURSORS, SELECT TABLE CLAUSE
    //------------------------------------------------
    private final RowSource parseSourceOrSubquery ()
    {
        // Token 146 selects the bracketed form; any other token starts a join chain in bare mode,
        // where a single table needs no join after it.
        return (tokens.type == 146) ? 
                                            parseParenSource():
                                            parseJoinChain(true);
    }

    private final RowSource parseParenSource ()
    {
        // After token 146 the next token must be 226, else error 3104 is raised at its position;
        // that token is then skipped, a join chain read, and token 147 required to close.
        expect(146);
        if (tokens.type != 226)
            QueryError.raiseError3104(tokens.position);
        tokens.next();
        RowSource schema = parseJoinChain(true);
        expect(147);
        return schema;
    }

    //-------------------------------------------
    // SELECT STATEMENT SUBROUTINE - REFERENCE 
    //------------------------------------------
    final ValueBuffer parseParenNames ()
    {                           
        // Same shape as parseParenList, but the items are plain identifiers collected into a
        // ValueBuffer instead of expressions.
        expect(13); 
        ValueBuffer names = parseNames();
        expect(14);         
        return names;
    }
    final ValueBuffer parseNames ()
    {
        // At least one identifier is required and each further token 11 adds another; the buffer
        // keeps source order and does not filter duplicates.
        ValueBuffer repo = new ValueBuffer();
        
        repo.add(parseIdentifier());
        while (tokens.type == 11)
        {
            tokens.next();
            repo.add(parseIdentifier());
        }
        
        return repo;
    }

    //---------------------------------
    // SELECT STATEMENT RECURSORS, FROM
    //---------------------------------
    final RowSource parseTableRef ()
    {
        int pos = tokens.position;
        Identifier col,alias,revision;
        
        col     = parseIdentifier();
        alias   = revision = null;

        // Up to three identifiers joined by token 10 are read, and each separator shifts the
        // earlier names left, so the last name always ends in col. Example: a, 10, b, 10, c ends
        // with col=c, alias=b, revision=a; a fourth part raises 3052 because revision is already
        // set when the next separator arrives.
        while (tokens.type == 10)
        {
            if (revision != null)
                QueryError.raiseError3052(tokens.position);

             tokens.next();
             revision = alias;
             alias    = col;
             // pos follows the last name read, so the table node points at its final part.
             pos      = tokens.position;
             col      = parseIdentifier (); 
        }
            
        // Every table reference is registered as it is built, including those inside joins,
        // subqueries and set operations, so a supplied schemas list sees them all in source order.
        RowSource schema = env.tableRef(pos,col,alias,revision);
        registerSchema(schema);
        return schema;
    }
    private final RowSource parseTableFactor ()
    {
        RowSource schema;

        // A class-13 bracket opens a nested set expression; otherwise a named table is read and
        // flagged isTable, which parseJoinChain uses to tell a lone table from a derived source.
        if (tokens.type == 13)
        {
            tokens.next();
            schema = parseSetExpr(false);
            expect(14);
        }
        else
        {
            schema = parseTableRef();
            schema.isTable = true;
        }
        
        // An alias follows when the next token is of identifier class or is token 59, which is
        // consumed first; the alias may carry a name list that is converted with
        // ValueBuffer.valuesOf before setAlias, and without one setAlias gets null.
        if (tokens.tokenClass == 1
        ||  tokens.type == 59)
        {                
            if (tokens.type == 59)
             tokens.next();
             
            Identifier alias = parseIdentifier();
            ValueBuffer cols = null;
        
            if (tokens.type == 13)
             cols = parseParenNames();
             if (cols != null) 
                 schema.setAlias(null,alias,ValueBuffer.valuesOf(cols));
                 else
                 schema.setAlias(null,alias,null);
        }
        
        return schema;
    }
    private final int parseJoinType (boolean bare)
    {
        // 125 means that no join follows.
        int type = 125;
        
        // Only the tokens before the join marker are consumed; tokens 137, 138 and 139 may be
        // followed by an optional token 141, which is skipped, and token 140 on its own is taken
        // as is.
        switch (tokens.type)
        {
            case 135:
                 type = tokens.type;
                 tokens.next();
                 break;

            case 136:
                 // A bare JOIN is taken as type 140; the JOIN token itself
                 // is left for the caller.
                 type = 140;
                 break;
                 
            case 137:
            case 138:
            case 139:
                type = tokens.type;
                tokens.next();
                
                if (tokens.type == 141)
                    tokens.next();
                    break;
                    
            case 140:
                type = tokens.type;
                tokens.next();
                break;

            case 142:
            {
                // Only a join type when JOIN follows, else the scanner
                // is rewound.
                int[] saved = tokens.mark(null);
                type = tokens.type;
                tokens.next();
                if (tokens.type != 136)
                {
                    type = 125;
                    tokens.restore(saved);
                }
                break;
            }
                
            case 143:
                 // A negative result flags a natural join.
                 if (bare)
                     expect(136);
                 tokens.next();
                 // The recursive call reads the kind after token 143 and its result is negated;
                 // for example a following 137 yields -137, which parseJoinChain turns back into
                 // 137 with the natural flag set.
                 type = -parseJoinType(true);
                 break;

            default:
                 break;
        }
        
        return type;
    }
    private final RowSource parseJoinChain (boolean bare)
    {
        int    type = 0;
        RowSource left = parseTableFactor();
        type = parseJoinType(false);
        
        boolean bNatural;
        
        // With bare false, as when a join chain stands in for a query term, a table with no join
        // after it raises 3025 naming token 55 as expected where an identifier-class token was
        // found.
        if ((type == 125) && (!bare) && (left.isTable))
            QueryError.raiseError3025(left.position,KeywordTable.tokenName(55),
                                  KeywordTable.tokenName(1));
                      
        // Each pass reads one more factor and folds to the left, so t1 J t2 J t3 becomes
        // join(join(t1,t2),t3).
        while (type != 125)
        {    
            int pos  = tokens.position;
            expect(136);
            RowSource right = parseTableFactor();
            Expr   cond  = null;
            ExprList using = null;

            // The sign of type carries the natural flag; it is stripped before the checks so the
            // comparisons with 142 and 135 work for both forms.
            bNatural = (type < 0);
            type = Math.abs(type);
            
            if (tokens.type == 87)
            {
                // A condition is not allowed for natural joins or for
                // join types 142 and 135.
                if ((bNatural) 
                || (type == 142) 
                || (type == 135)
                 )
                    QueryError.raiseError3098(tokens.position);

                tokens.next();
                cond  = parseOr();
            }
            if (tokens.type == 144)
            {
                // A column list is not allowed in those cases either, nor
                // together with a condition.
                if ((bNatural)
                || (type == 142)
                || (type == 135)
                || (cond != null))
                 QueryError.raiseError3098(tokens.position);
                 
                tokens.next();
                expect(13);
                using = parseExprs();
                expect(14);
                if (tokens.type == 87)
                 QueryError.raiseError3098(tokens.position);
            }
            
            // Every join that is not natural and not of type 142 or 135 needs either a condition
            // or a column list, otherwise error 3056 is raised at the join position.
            if (!bNatural
            &&  type != 142
            &&  type != 135
            &&  cond == null
            &&  using== null) 
                 QueryError.raiseError3056(pos);
                 
            // Type 135 is passed on to env.join as 140, after the checks above have used the
            // original value.
            if (type == 135)
                type  = 140;
           
           left = env.join(pos,bNatural,type,left,right,using,cond);
           
            // Reads the next join kind; 125 ends the loop and the folded chain is returned.
            type = parseJoinType(false);
        }
        
         return left; 
    }
    private final RowSource parseTableTerm (boolean virtual)
    {
        RowSource term;
        // Token 55 starts a select, token 84 is skipped and a single table reference follows, and
        // anything else must be a join chain in non-bare mode, which rejects a lone table; virtual
        // reaches only parseSelect.
        switch (tokens.type)
        {
            case 55: 
                 term = parseSelect(virtual);
                 break;
             case 84: 
                 tokens.next();
                 term = parseTableRef();
                 break;
            default:
                 term = parseJoinChain(false);
        }
        return term;
    } 
    private final RowSource parseJoinOperand (boolean virtual)
    {
        RowSource left = parseTableTerm(virtual);
        
        // Operator 164 is handled at this level, below 142 and 163 in parseSetExpr, so it binds
        // tighter: a 142 b 164 c groups as a 142 (b 164 c). A left term that already carries a
        // statement is returned without looking for operators.
        if (!left.hasStatement())
        while (tokens.type == 164)
        {
            int type = tokens.type;
            int pos  = tokens.position;
            boolean all = false;
            tokens.next();
            
            // Token 79 after the operator sets the all flag; right operands are always read with
            // virtual false, so only the first term of a statement can take the virtual marker
            // list.
            if (tokens.type == 79)
            {
                tokens.next();
                all = true;
            }
            
             left = env.setOperation(pos,type,all,left,parseTableTerm(false));
        }    
        return left;
    }
   final RowSource parseSetExpr (boolean virtual)
    {
        RowSource left = parseJoinOperand(virtual);
        
        // Operators 142 and 163 share one level and fold left: a 142 b 163 c becomes
        // op163(op142(a,b),c), again with token 79 setting all.
        if (!left.hasStatement())
        while (tokens.type == 142
    ||   tokens.type == 163)
        {
            int type = tokens.type;
            int pos  = tokens.position;
            boolean all = false;
            
            tokens.next();
            
            if (tokens.type == 79)
            {
                tokens.next();
                all = true;
            }
            
             left = env.setOperation(pos,type,all,left,parseJoinOperand(false));
        }
        return left;
    }
        
    //---------------------------------
    // STATEMENT OVER A LIST OF TABLES
    //---------------------------------
    final SqlStatement parseDeclare ()
    {
        // The leading token is skipped unchecked, then one or more table references separated by
        // token 11 are read, each also registered through parseTableRef.
        int pos = tokens.position;
        tokens.next();
        ExprList schemas = ExprList.create();
        
        schemas.add(parseTableRef());
        while (tokens.type == 11)
        {
            tokens.next();
            schemas.add(parseTableRef());
        }
        return env.tableList(pos,schemas);
    }

    //----------------------------------------
    // FUNCTION CALLS AND QUALIFIED NAMES
    //----------------------------------------
    private final Expr parseFunctionCall (int pos, Identifier col, 
                                                   Identifier schema,
                                                   Identifier db,
                                                   Identifier cl)
    {
        // Called after the caller has consumed token 13; it stops before token 14 and leaves it
        // for the caller, so an immediate 14 gives an empty argument list. Arguments are read with
        // parseExpression, so they are arithmetic expressions, not conditions.
        ExprList params = ExprList.create();
        if (tokens.type != 14)
        {
            params.add(parseExpression());
            while (tokens.type == 11)
            {
                tokens.next();
                params.add(parseExpression());
            }
        }
        return env.functionCall(pos,col,schema,db,cl,params);
    }
    final Expr parseQualifiedOrCall ()
    {
        int pos  = tokens.position;
        int keyw = 0;
        int lpos;
        Identifier cl,col,scm,db;
         
        // The loop shifts names to the left on each token 10: after w, x, y, z joined by token 10
        // the values are col=z, scm=y, db=x, cl=w, and a fifth part raises 3045 because cl is
        // already filled when the loop comes round again.
        col      = scm    = db     = cl = null;
        
        while (true)
        {
            if (cl != null) 
             QueryError.raiseError3045(tokens.position);
            
            cl  = db;
            db  = scm;
            scm = col;
            lpos= tokens.position;   
                
            switch (tokens.type)
            {
                case 32:
                case 251:
 
                     // These tokens stand for a keyword name and end
                     // the qualified name.
                     keyw  = tokens.type;
                     col   = KeywordTable.keywordIdentifier(tokens.type);
                     tokens.next();
                     break;
                    
                 default:
                     keyw  = 0;
                     col   = parseIdentifier();
            }

            // Any token other than 10 ends the name, and so does a keyword-name part even when 10
            // follows; lpos holds the position of the last part, which both the call and the
            // column reference use.
            if (keyw != 0 || tokens.type != 10)
                break;
            tokens.next();
        }
        
        // A following token 13 turns the name into a call, with col as the function name and scm,
        // db and cl as its qualifiers; keyw is passed on only for a plain column reference.
        if (tokens.type == 13)
        {
            tokens.next();
            Expr call = parseFunctionCall(lpos,col,scm,db,cl);
            
            expect(14);
            
            return call;
        }

        return env.columnRef(lpos,col,scm,db,cl,keyw);
    }   
    final Identifier parseIdentifier ()
    {
        // The check is on tokenClass, so any identifier-class token is accepted whatever its type;
        // on anything else expect(1) reports the mismatch and null is returned if that call comes
        // back.
        if (tokens.tokenClass != 1)
        {
            expect(1);
            return null;
        }

        Identifier id = tokens.identifier;
        tokens.next();
        return id;                
    }

    //-------------------------------------------
    // TWO-ARGUMENT FUNCTION BUILT AS A CASE NODE
    //-------------------------------------------
    final Expr parseFunctionPair ()
    {
        // The leading token is skipped unchecked, then two operands read with parseOr and
        // separated by token 11 must sit between tokens 13 and 14.
        int pos  = tokens.position;
        tokens.next();        
        expect(13);
        Expr left  = parseOr();
        expect(11);
        Expr right = parseOr();        
        expect(14);        
        
        // Compares the first operand with the second: null on a match,
        // else the first operand.
        ExprList exprs = ExprList.create();        
        ExprList nulls = ExprList.create();
        exprs.add(right);
        nulls.add(env.nullLiteral(pos));
        
        Expr expr = env.caseExpr(pos,left,exprs,nulls,left);
        return expr;
    }
    private Expr parseOptionalExpr ()
    {
        // Token 52 becomes a null literal directly instead of going through parseOr; parseCase
        // uses this for each branch result and for the default.
        if (tokens.type != 52)
            return parseOr();

        int pos = tokens.position;
        tokens.next();
        return env.nullLiteral(pos);
    }
    private final Expr parseCase ()
    {
        int pos  = tokens.position;
        tokens.next();
        Expr string = null;
        Expr ifexpr = null;
        Expr result = null;
        
        // Without a subject before the first token 75, string stays null for the searched form;
        // with one, the branch values are matched against it. At least one token 75 branch is
        // required, and a mismatch is reported otherwise.
        if (tokens.type != 75) 
         string = parseExpression();
          
        if (tokens.type != 75) 
         raiseMismatch(tokens.position,75,tokens.type);
         
        ExprList ifs   = ExprList.create();
        ExprList results=ExprList.create();
        // Conditions and results go into two parallel lists, so index i of ifs belongs to index i
        // of results; token 77 adds a default, else ifexpr stays null, and token 78 must close.
        while (tokens.type == 75)
        {
            tokens.next();
            ifs.add(parseOr());
            expect(76);
            results.add(parseOptionalExpr());
        }
        
        if (tokens.type == 77)
        {
            tokens.next();
            ifexpr = parseOptionalExpr();
        }
        expect(78);
        
        result = env.caseExpr(pos,string,ifs,results,ifexpr);
        return result;
    }
    private final Expr parseExprList ()
    {
        // The leading token is skipped, then at least one item read with parseOr sits between
        // tokens 13 and 14, so items may be conditions, unlike the names read by parseExprs.
        int pos = tokens.position;
        tokens.next();
        expect(13);
        ExprList exprs = ExprList.create();
        exprs.add(parseOr());
        while (tokens.type == 11)
        {
            tokens.next();
            exprs.add(parseOr());
        }
        expect(14);
        
        return env.listExpr(pos,exprs);
    }

    //--------------------------------------------------------
    // COLLECT TABLE REFERENCES AND MARKERS OF THE STATEMENT
    //--------------------------------------------------------
    final void registerSchema (RowSource schema)
    {
        if (schemas != null)
            schemas.add(schema);
    }
    
    final void addExpr (Expr expr)
    {
        // Every marker, named or bare, is appended in source order, so a name used twice appears
        // once per use.
        if (exprs == null) exprs = ExprList.create();
        exprs.add(expr);
    }
    
    //-------------------------------------------------------------------  
    // TOKEN 122 IS REJECTED HERE; SUBCLASSES MAY OVERRIDE
    //-------------------------------------------------------------------
    Expr parseUnsupported ()
    {
        // Not final, so a subclass can give token 122 a meaning; this version reports it as an
        // unexpected token without consuming it.
        QueryError.raiseError3037(tokens.position,KeywordTable.tokenName(122));
        return null;    
    }
    
    //----------------
    // AGREGATE PARSE
    //----------------
    private final Expr parseAggregate (int type)
    {   
        Expr expr;
        int  pos = tokens.position;
        
        // Check for STAR in COUNT context
        tokens.next();
        expect(13);
        boolean      denominator = false;
        
        // Only aggregate type 99 may take token 32 alone as its argument, which gives a null
        // expression; otherwise an optional token 79 is skipped, token 80 sets denominator, and an
        // arithmetic expression follows.
        if (type == 99 
        && tokens.type == 32)
        {
            tokens.next();
            expr = null;
        }
        else
        {            
            if (tokens.type == 79)
             tokens.next();
             else if (tokens.type == 80)
             {
                 tokens.next();
                 denominator = true;
             }
            expr = parseExpression();
        }
        expect(14);
        return env.aggregate(pos,type,denominator,expr);
    }
    
    final Expr parseStringLiteral ()
    {
        int pos = tokens.position;
        String result = null;
        
        // Adjacent string tokens are joined into one literal.
        while (tokens.type == 2)
        {
            // result stays null only when the current token is not 2 on entry; parseLiteral calls
            // this only on token 2, so at least one piece is read. Example: pieces ab and cd give
            // the literal abcd.
            if (result == null)
                result = tokens.text;
                else result += tokens.text;
             tokens.next();
        }
        return env.stringLiteral(pos,result);
    }
    final Expr parseLiteral ()
    {
        Expr result;
        int pos = tokens.position;
        
        // Integer tokens 3, 4 and 5 share one path that narrows the long value to int by cast;
        // token 6 keeps the long, and token 7 narrows the double value to float.
        switch (tokens.type)
        {
            case 2:
                 result = parseStringLiteral();
                 break;

            case 3:
            case 4:
            case 5:
                 result = env.intLiteral(pos,(int)tokens.longValue);
                 tokens.next();
                 break;
                 
            case 6:  
                 result = env.longLiteral(pos,tokens.longValue);
                 tokens.next();
                 break;
                 
            case 7:
                 result = env.floatLiteral(pos,(float)tokens.doubleValue);
                 tokens.next();
                 break;
            case 8:               
                 result = env.doubleLiteral(pos,tokens.doubleValue);
                 tokens.next();
                 break;

            case 9:
                 result = env.decimalLiteral(pos,tokens.decimalValue);
                 tokens.next();
                 break;
                 
            case 47:
                 tokens.next();
                 expect(2);
                 result = env.dateLiteral(pos,tokens.text);                 
                 break;
                    
            case 48:
                 tokens.next();
                 expect(2);
                 result = env.timeLiteral(pos,tokens.text);
                 break;
                        
            case 49:
                 tokens.next();
                 expect(2);
                 result = env.timestampLiteral(pos,tokens.text);
                 break;
                 
            case 52:
                 result = env.nullLiteral(pos);
                 tokens.next();
                 break;

            case 53:
                 result = env.booleanLiteral(pos,true);
                 tokens.next();
                 break;
                 
            case 54:
                 result = env.booleanLiteral(pos,false);
                 tokens.next();
                 break;
                 
            // Tokens 71, 72 and 73 build date, time and timestamp literals with null text and need
            // no following string token.
            case 71:
                 result = env.dateLiteral(pos,(String)null);
                 tokens.next();
                 break;
                 
            case 72:
                 result = env.timeLiteral(pos,(String)null);
                 tokens.next();
                 break;
                 
            case 73:
                 result = env.timestampLiteral(pos,(String)null);
                 tokens.next();
                 break;
                
            case 123:
            case 124:
                 // The stream reads the scanner's byte array without copying it.
                 result = env.binaryLiteral(pos,new ByteArrayInputStream(
                                    tokens.bytes));                
                 tokens.next();
                 break;
                 
            default:
                 // Every token not listed above ends here, including anything parseUnary passes
                 // down by default, and error 3037 names it; result is null only if that call
                 // comes back.
                 QueryError.raiseError3037(pos,KeywordTable.tokenName(tokens.type));
                 result = null;  
        }
        
        return result;  
    } 
    private final Expr parseUnary ()
    {
        Expr result = null;
        int pos     = tokens.position;
        
        // Dispatch is on tokens.tokenClass; identifier class 1 and class 251 lead to a name,
        // qualified name or call.
        switch (tokens.tokenClass)
        {
            case 1:
            case 251:
                 result  = parseQualifiedOrCall ();
                 break;

            case 13:
            {
                 tokens.next();   
                 // The class-13 bracket is consumed before the mark is taken, so both attempts
                 // start at the first inner token; the failing value reading is then retried as a
                 // subquery.
                 int[] saved = tokens.mark(null);
                 try
                 {
                     // Try to read a single value.
                     result  = parseOr();
                     expect(14);                     
                 }
                 catch (QueryError p)
                 {
                     // Retry as a subquery and report the error that
                     // got further.
                     tokens.restore(saved);
                     try
                     {
                         result = parseSetExpr(false);
                         expect(14);
                         // A RowSource is assigned directly as the Expr result here, after
                         // markSubquery is called on it.
                         result.markSubquery();
                     }
                     catch (QueryError q)
                     {
                         throw (p.getPosition() < q.getPosition() ? q:p);
                     }
                 }
                 break;
            }

            case 18:
            case 21:
                 // Classes 18 and 21 are markers; parseSelectItem builds them and also records
                 // them in the marker list.
                 result = parseSelectItem();
                 break;

	        case 35:
	        {
	             tokens.next();   
	             expect(13);
	             Expr left2  = parseExpression();
	             expect(62);
	             Expr right2 = parseExpression();
	             expect(14);
	             // Two expressions separated by token 62 between tokens 13 and 14; env.locate gets
	             // null as its third argument, unlike the form in parseSpecialFunction where a
	             // third may be given.
	             result = env.locate(pos,left2,right2,null);
	             break;
	        }

            case 60:
            {
                 tokens.next();
                 expect(13);
                 Expr test = parseExpression();
                 expect(56);
                 Expr left = parseExpression();
                 Expr right= null;
                 // The length after token 61 is optional; right stays null when it is absent.
                 if (tokens.type == 61)
                 {
                     tokens.next();
                     right = parseExpression();
                 }
                 expect(14);
                 result = env.substring(pos,test,left,right);
                 break;
            }

            case 63:
            {
                 tokens.next();
                 boolean leading  = true;
                 boolean trailing = true;
                 expect(13);
                 // Both ends are trimmed by default: type 64 clears trailing, 65 clears leading
                 // and 66 keeps both. If token 56 follows the first expression, that one is the
                 // characters and the next the source; otherwise it is the source and chars is
                 // null. Example: 64 x 56 y trims x from the start of y only.
                 if (64 <= tokens.type && tokens.type <= 66)
                 {
                     if (tokens.type == 64)
                         trailing = false;
                     else if (tokens.type == 65)
                         leading = false;
                     tokens.next();
                 }
                 Expr chars = parseExpression();
                 Expr source;
                 if (tokens.type == 56)
                 {
                     expect(56);
                     source = parseExpression();
                 }
                 else
                 {
                     source = chars;
                     chars  = null;
                 }
                 expect(14);
                 result = env.trim(pos,source,chars,leading,trailing);
                 break;
            }

            case 67:
                 tokens.next();
                 expect(13);
                 result = env.lower(pos,parseExpression());
                 expect(14);
                 break;

            case 68:
                 tokens.next();
                 expect(13);
                 result = env.upper(pos,parseExpression());
                 expect(14);
                 break;

            case 69:
            case 70:
            case 188:
            case 189:
            {
                 // Four cases share one path; the token type is passed to env.unaryFunction to
                 // tell them apart.
                 int type = tokens.type;
                 tokens.next();
                 expect(13);
                 result= env.unaryFunction(pos,type,parseExpression());
                 expect(14);
                 break;
            }

            case 74:
                    result = parseCase();
                    break;

            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
                 result = parseAggregate(tokens.type);
                 break;

            case 113:
            {
                 tokens.next();
                 expect(13);
                 // Only field types 114 to 121 are accepted; any other raises 3049 at its
                 // position.
                 switch (tokens.type)
                 {
                     case 114:
                     case 115:
                     case 116:
                     case 117:
                     case 118:
                     case 119:
                     case 120:
                     case 121:
                         break;
                     default:
                         QueryError.raiseError3049(tokens.position);
                         break;
                 }
                 int field = tokens.type;
                 tokens.next();
                 expect(56);

                 result = env.extract(pos,field,parseExpression());
                 expect(14);
                 break;
            }

            case 122:
                 result = parseUnsupported();
                 break;
                 
            case 146:
            
                 // The bracketed form is read by parseKeywordArg and closed by token 147; pos is
                 // that of the opening token, so the node points at it.
                 tokens.next(); 
                 result = parseKeywordArg(pos);
                 
                 expect(147);
                 break;

            case 151:
                 tokens.next();
                 expect(13);
                 result = env.absolute(pos,parseExpression());
                 expect(14);
                 break;

            case 152:
                 tokens.next();
                 expect(13);
                 result = env.sqrt(pos,parseExpression());
                 expect(14);
                 break;

            case 165:
            case 199:
                 // Cases 165 and 199 give env.specialValue false and case 198 gives true; none of
                 // them takes arguments.
                 result = env.specialValue(pos,false);
                 tokens.next();
                 break;
                
            case 181:
                 result = parseExprList();
                 break;
                 
            case 190:            
                 result = parseFunctionPair();
                 break;

            case 198:
                 result = env.specialValue(pos,true);
                 tokens.next();
                 break;

            default:
                 result = parseLiteral();
                 break;
        }
        
        return result;
    }
    private final Expr parseKeywordArg (int pos)
    {
        Expr result = null;
        // Token 206 leads to a function form, and 207 to 209 to date, time and timestamp literals;
        // any other token raises 3104 and result stays null.
        switch (tokens.type)
        {
            case 206:
                
                tokens.next();
                result = parseSpecialFunction(pos);
                break;

            case 207:
                tokens.next();
                expect(2);
                result = env.dateLiteral(pos,tokens.text);
                break;

            case 208:
                tokens.next();
                expect(2);
                result = env.timeLiteral(pos,tokens.text);
                break;

            case 209:
                tokens.next();
                expect(2);
                result = env.timestampLiteral(pos,tokens.text);
                break;

            default:
                QueryError.raiseError3104(tokens.position);
        }
        return result;
    }
    private final Expr parseSpecialFunction (int pos)
    {
        Identifier id;
        Expr       expr,left,right,extra;
        // The token, its position and its identifier are captured before advancing, since the
        // identifier names the function for the generic call forms.
        int        token   = tokens.type;
        int        lpos    = tokens.position;
        id                 = tokens.identifier;
        tokens.next();
        // Every branch below stops before token 14; the single expect after the switch closes all
        // of them.
        expect(13);
        
        switch (token)
        {
            // These four tokens, like any token without its own case, become a call named by the
            // token's identifier and qualified by Identifier.DB_UTIL_SCHEMA and
            // Identifier.SYS_SCHEMA.
            case 38:
            case 103:
            case 137:
            case 138:
                 expr = parseFunctionCall(lpos,id,Identifier.DB_UTIL_SCHEMA,Identifier.SYS_SCHEMA,null);
                 break;
                 
             case 60:
                 // Three arguments separated by token 11 are all required here, unlike the other
                 // substring form where the third is optional.
                 left = parseExpression();
                 expect(11);
                 right= parseExpression();
                 expect(11);
                 extra= parseExpression();
                 expr = env.substring(pos,left,right,extra);
            	 break;
            
            case 114:
                 // Each field token passes its own code to env.extract, while token 221 maps to
                 // field 116.
                 expr = env.extract(pos,114,parseExpression());
                 break;

            case 115:
                 expr = env.extract(pos,115,parseExpression());
            	 break;
            case 117:
                 expr = env.extract(pos,117,parseExpression());
            	 break;
            case 118:
                 expr = env.extract(pos,118,parseExpression());
            	 break;
            case 119:
                 expr = env.extract(pos,119,parseExpression());
            	 break;
            case 149:
                 left = parseExpression();
                 expect(11);
                 right= parseExpression();
                 expr = env.concat(pos,left,right);
            	 break;
            	 
            case 150:
                 // Token 150 reuses unary function code 69.
                 expr = env.unaryFunction(pos,69,parseExpression());
            	 break;

            case 152:
                 expr = env.sqrt(pos,parseExpression());
                 break;

            case 165:
                 expr = env.specialValue(pos,false);
                 break;

            case 210:
                 expr = env.absolute(pos,parseExpression());
                 break;
            case 211:
                 expr = env.lower(pos,parseExpression());
                 break;
            case 212:
                 expr = env.upper(pos,parseExpression());
                 break;

            case 214:
                 // Token 214 trims leading only and 215 trailing only, both without a character
                 // set.
                 expr = env.trim(pos,parseExpression(),null,true,false);
            	 break;
            case 215:
                 expr = env.trim(pos,parseExpression(),null,false,true);
            	 break;
            case 216:
                 // The third argument is optional here; extra stays null when no token 11 follows
                 // the second.
                 left = parseExpression();
                 expect(11);
                 right= parseExpression();
                 if (tokens.type != 11)
                     extra = null;
                     else
                     {
                         tokens.next();
                         extra = parseExpression();
                     }
                 expr = env.locate(pos,left,right,extra);
            	 break;
                 
            case 218:
                 expr = env.dateLiteral(pos,(String)null);
                 break;
            case 219:
                 expr = env.timeLiteral(pos,(String)null);
                 break;                                  
            case 220:
                 expr = env.timestampLiteral(pos,(String)null);
                 break;
                 
            case 221:
                 expr = env.extract(pos,116,parseExpression());
                 break;

            case 222:
                 // The second argument is a datatype read by the subclass through parseSqlType, so
                 // its syntax depends on the model.
                 left = parseExpression();
                 expect(11);
                 TypedRefExpr typeRef = parseSqlType();
                 expr = env.convert(pos,left,typeRef);
                 break;
                 
            case 223:
                 ExprList exprs = ExprList.create();
                 exprs.add(parseExpression());
                 expect(11);
                 exprs.add(parseExpression());
                 expr = env.listExpr(pos,exprs);
                 break;
                 
            case 224:
            case 225:
                 exprs = ExprList.create();
                 // A bare name as first argument is passed as a string.
                 if (tokens.tokenClass != 1)
                     exprs.add(parseExpression());
                 else
                 {
                     exprs.add(env.stringLiteral(tokens.position,tokens.identifier.toString()));
                     tokens.next();
                 }
                 expect(11);
                 exprs.add(parseExpression());
                 expect(11);
                 exprs.add(parseExpression());

                 expr = env.functionCall(pos,id,Identifier.DB_UTIL_SCHEMA,Identifier.SYS_SCHEMA,null,exprs);
                 
                 break;
                 
            default:
                 expr = parseFunctionCall(lpos,id,Identifier.DB_UTIL_SCHEMA,Identifier.SYS_SCHEMA,null);
                 break;
        }
        
        expect(14);
        return expr;
    }
    
    //----------------------------
    // UNARY + | - HIERARCHY
    // ----------------------------
    private final Expr parseUnaryOp ()
    {
        Expr result;
        
        // At most one sign is taken here; the operand is read with parseUnary, not with
        // parseUnaryOp, and the sign type goes to env.unaryOp.
        if (tokens.type != 30 && tokens.type != 31)
         result = parseUnary();
         else
         {
             int type = tokens.type;
             int pos  = tokens.position;
             tokens.next();
             result = env.unaryOp(pos,type,parseUnary());
         }
        return result;
    }
    
    //---------------------------
    // BINARY MULTIPLICATIVE HIERARCHY
    //---------------------------
    private final Expr parseMulTerm ()
    {
        Expr result = parseUnaryOp();
        int pos;
        
        // Tokens 32, 33 and 34 share one level and fold left; 34 builds a concat node while 32 and
        // 33 go to env.arithmetic with the token as operator. Example: a 32 b 34 c gives
        // concat(arith(a,b),c).
        while (tokens.type == 34
            || tokens.type == 32
            || tokens.type == 33)
        {
            int type = tokens.type;
            pos = tokens.position;
            tokens.next();
            if (type == 34)
                 result = env.concat(pos,result,parseUnaryOp());    
                 else
                 result = env.arithmetic(pos,type,result,parseUnaryOp());
        }
         
        return result;
    }
    
    //---------------------------
    // BINARY + | - HIERARCHY
    //---------------------------
    final Expr parseExpression ()
        {
            Expr result = parseMulTerm();
            int pos;
            
            // Tokens 30 and 31 bind looser than 32 to 34: a 30 b 32 c gives arith30(a,
            // arith32(b,c)). Comparison and logic sit above this level, so callers that need a
            // condition use parseOr.
            while (tokens.type == 30
                || tokens.type == 31)
            {
                int type = tokens.type;
                pos = tokens.position;
                tokens.next();
                result = env.arithmetic(pos,type,result,parseMulTerm());
            }
            
            return result;
    }

    //-----------------------------------
    // TERNARY IN ( LIST | SUBQUERY )
    //-----------------------------------
    private final Expr parseInList (int pos, Expr expr)
    {
        Expr result;
        tokens.next();
        
        boolean saw = false;
        ExprList exprs = ExprList.create();
        // The mark is taken before token 13 is consumed, so after a rewind tokens.next() skips
        // that token again before the subquery attempt.
        int[] saved         = tokens.mark(null);

        expect(13);

        // A list closed at once by token 14 gives an empty ExprList and no subquery is tried.
        if (tokens.type == 14)
         tokens.next();
        else
        try
        {
            // Parse and close list.
            exprs.add(parseExpression());
            while (tokens.type != 14)
            {
                expect(11);
                saw = true;
                exprs.add(parseExpression());
            }           
            expect(14);
            
        } // Try to close the first expression parse, and try to reparse
        // as a subquery, and if that doesn't work, then just output the
        // exception with the longest scan to fail, if there is one.
        catch (QueryError qe)
        {
            // Past a comma it can only be a list.
            if (saw) throw qe;
            
            exprs.clear();
            tokens.restore(saved);          
            
            tokens.next();
            try
            {    
                exprs.add(parseSetExpr(false));
                expect(14);
                
            } 
            catch (QueryError qe2)
            {
                throw (qe.getPosition() < qe2.getPosition() ? qe2:qe);
            }
        }
        
        result = env.inList(pos,expr,exprs);
        return result;
    }

    //-----------------------------------------------------
    //  PATTERN OPERATOR WITH AN OPTIONAL, MAYBE BRACED,
    //  THIRD OPERAND
    //-----------------------------------------------------
    private final Expr parseSubqueryOp (int pos, Expr expr)
    {
        Expr ofexpr,optext,result;
        boolean parens = false;
        optext = null;            
        tokens.next();            
        // After the pattern, a third operand may follow token 101; if token 146 comes first, 101
        // becomes mandatory and 147 must close. Example: x 100 p 146 101 e 147 builds like(x,p,e).
        ofexpr = parseExpression();
        
        if (tokens.type == 146)
        {
            tokens.next();
            parens = true;
        }
        
        if (tokens.type == 101)
        {
            tokens.next();
            optext = parseExpression();
        }
        else if (parens)
         expect(101);
            
        if (parens)
            expect(147);
        
        result = env.like(pos,expr,ofexpr,optext);
        return result;
    }    
    
    //------------------------------
    // TERNARY BETWEEN A AND B
    //------------------------------
    private final Expr parseBetween (int pos, Expr expr)
    {
        Expr result,low,highexpr;
        tokens.next();
        // The bounds are read with parseExpression, which stops at token 23, so that token acts as
        // the separator here instead of being taken by parseAnd.
        low = parseExpression();
        expect(23);
        highexpr = parseExpression();
        return env.between(pos,expr,low,highexpr);
    }    
    
    private final Expr parsePostfix (int pos,Expr expr)
    {
        // Called only when the current token is 62, 91 or 100, directly or after token 58; for any
        // other token the default reports 91 as expected.
        switch (tokens.type)
        {
            case 62:
                 expr = parseInList (pos,expr);
                 break;
            case 91:
                 expr = parseBetween(pos,expr);
                 break;
            case 100:
                 expr = parseSubqueryOp(pos,expr);
                 break;
            default: expect(91); // Throws error 
                 expr = null;
        }
        return expr;
    }
    private final Expr parseIsNull (int pos, Expr expr)
    {
        tokens.next();
        boolean not = false;
        // notpos is taken after the operator is consumed, so a negated test points at token 58
        // when present.
        int     notpos = tokens.position;
        
        if (tokens.type == 58)
        {
            tokens.next();
            not = true;
        }
        
        // Tokens 53, 54 and 82 go to env.isValue with the token type and 52 to env.isNull; the
        // value token is consumed once after the switch, and the negation wraps the finished test.
        switch (tokens.type)
        {
            case 53:
                 expr = env.isValue(pos,expr,tokens.type);
                 break;
            case 54:
                 expr = env.isValue(pos,expr,tokens.type);
                 break;
            case 82:
                 expr = env.isValue(pos,expr,tokens.type);
                 break;
            case 52:
                 expr = env.isNull(pos,expr);
                 break;
            default: expect(52);
        }

        tokens.next();
        if (not) expr = env.not(notpos,expr);
        
        return expr;
    }
    private final Expr parseParenQuery ()
    {
        int pos = tokens.position;
        tokens.next();
        expect(13);
        RowSource schema = parseSetExpr(false);
        expect(14);
        
        // Reached only for token 156 at the start of a comparison; the set expression inside
        // tokens 13 and 14 is wrapped by env.exists.
        return env.exists(pos,schema);
    }
    private final Expr parseComparison ()
    {
        Expr result;
        
        if (tokens.type == 156)
         return parseParenQuery();
         
        // The left side is arithmetic and at most one comparison, range, list, pattern or null
        // test follows, so after a 24 b the parser returns and a further 24 is left to the caller.
        Expr expr  = parseExpression();

        int     pos = tokens.position;
        
        switch (tokens.type)
        {
            case 62:
            case 91:
            case 100:
               
                 result = parsePostfix(pos,expr);
                 break;
            
            case 58:
                 // notPos is taken after token 58 is consumed, so the not node points at the token
                 // after it, while the postfix test keeps the earlier pos.
                 tokens.next();
                 int notPos = tokens.position;
                 result = env.not(notPos,parsePostfix(pos,expr));
                 break;
                 
            case 81:
                 result = parseIsNull(pos,expr);
                 break;
                 
            case 24:       
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                 
                 // After a comparison operator, tokens 79, 166 and 167 start a quantified
                 // subquery; only 79 passes true to env.quantified, 166 and 167 both give false.
                 int  op = tokens.type;
                 tokens.next();
                 
                 switch (tokens.type)
                 {
                     case 79:
                     case 166:
                     case 167:
                  
                         int type = tokens.type;
                  
                         tokens.next();
                         expect(13);
                         RowSource sub = parseSetExpr(false);
                         expect(14);
                         
                         result = env.quantified(pos,type == 79,op,expr,sub);
                         break;
                        
                     default:
                         expr = env.comparison(pos,op,expr,parseExpression());
                         result = expr;
                         break;
                 }
                 break;
                 
            // With no operator after it, the arithmetic expression is returned as is, so a bare
            // value can stand where a condition is read.
            default: result = expr;
        }
        
        return result;
    }
    private final Expr parseNot()
    {
        int pos;
        Expr result;
        
        // Only one token 58 is consumed at this level; its operand is read with parseComparison.
        if (tokens.type != 58)
        {                        
            result = parseComparison();
        }
        else
        {
            pos = tokens.position;
            tokens.next();
            result = env.not(pos,parseComparison());
        }
        
        return result;
    }
    private final Expr parseAnd ()
    {
        Expr result = parseNot();
        int pos;
    
        // Token 23 folds left and binds tighter than 22: a 22 b 23 c gives or(a, and(b,c)).
        while (tokens.type == 23)
        {
            pos = tokens.position;
            tokens.next();
            result = env.and(pos,result,parseNot());
        }
        
      return result;
    }
    
    // -----------------------------------------
    // ROOT LOGICAL OR x AND x AND x
    // -----------------------------------------
    final Expr parseOr ()
    {
        Expr result = parseAnd();
        int pos;
    
        // Root of the condition grammar; each OR operand is a full AND chain, folded left.
        while (tokens.type == 22)
        {
            pos = tokens.position;
            tokens.next();
            result = env.or(pos,result,parseAnd());
        }
        
        return result;
    }
    
    //--------------------------
    // PARSE PRIMARY SORT TARGET
    //--------------------------
    private final Expr parseOrderItem (boolean excludeSort)
    {
        Expr result = null;
        int  pos = tokens.position;
        int  order = 0;
        boolean desc = false;
        
        result = parseOr();
        // A plain integer refers to a column by its number.
        if (result instanceof IntLiteral)
        {
            // Example: an item 2 gives order 2 with a null expression; any other expression keeps
            // order 0.
            order = ((IntLiteral)result).getValue();
            result = null;
        }
                    
        // Grouping lists pass excludeSort true, so tokens 89 and 90 are not consumed there; 90
        // sets descending and 89 leaves ascending.
        if (!excludeSort)
        {
            if (tokens.type == 89 || tokens.type == 90)
            {
                desc = (tokens.type == 90);
                tokens.next();
            }
        }
        
        return env.orderItem(pos,result,order,desc);
    }
    
    // -----------------------
    // PARSE PRIMARY SORT LIST
    // -----------------------
    private final ExprList parseOrderList (boolean excludeSort)
    {
        ExprList orders;
        orders= ExprList.create();
        
        orders.add(parseOrderItem (excludeSort));
        
        while (tokens.type == 11)
        {
            tokens.next();
            orders.add(parseOrderItem(excludeSort));
        }
        return orders;
    }
    
    //----------------------------
    // Constructs Aliased Exprs
    //----------------------------
    private final Expr parseAliasedExpr ()
    {
        Expr result;
        Identifier name = null;
        int pos = tokens.position;
        
        result = parseOr();
        
        // An alias may follow directly as an identifier-class token or after token 59; without one
        // name stays null, and pos marks the start of the expression.
        if (tokens.tokenClass == 1)
        {
            name = parseIdentifier();
        }
        else if (tokens.type == 59)
        {
            tokens.next();
            name = parseIdentifier();
        }
        
        result = env.selectItem(pos,result,name);
        return result;
    }
    
    // -----------------------
    // PARSE NAME LIST
    // -----------------------    
    final ExprList parseExprs ()
    {
        ExprList exprs;
        exprs = ExprList.create();
        
        // Each item comes from parseQualifiedOrCall, so this list holds only names and calls; at
        // least one is required.
        exprs.add(parseQualifiedOrCall());
        
        while (tokens.type == 11)
        {
            tokens.next();
            exprs.add(parseQualifiedOrCall());
        }
        
        return exprs;
    }

    //--------------------------------------------
    // MARKERS, BARE OR NAMED
    //--------------------------------------------
    final Expr parseSelectItem ()
    {
        int      pos           = tokens.position;
        Identifier alias = null;
        Expr     expr = null;                
        
        // Token 21 must be followed by an identifier to name the marker, while token 18 alone
        // gives a bare one; either way the node is added to the marker list before it is returned.
        switch (tokens.type)
        {
            case 21:
                 tokens.next();
                 alias = parseIdentifier();
                 expr  = env.marker(pos,alias);
                 // A named marker raises state only from 0 to 1, so once a bare marker has set 2
                 // it stays 2 for the rest of the statement.
                 if (state == 0)
                     state = 1;
                 break;
            case 18:
                 tokens.next();
                 expr  = env.marker(pos,(Identifier)null);
                 state = 2;
                 break;
            default:
                 expect(18);
        }
        
        addExpr(expr);
        return expr;
    }

    //--------------------------------------------
    // SELECT SUB-TABLE CLAUSE (TOP LEVEL PARSER)
    //--------------------------------------------
    final RowSource parseSelect (boolean virtual)
    {
        int pos = tokens.position;
        boolean distinct = false;
        
        tokens.next();
        
        // Token 79 is skipped with no effect; token 80 sets distinct.
        if (tokens.type == 79)
        {
            tokens.next();
        }
        else if (tokens.type == 80)
        {
            distinct = true;
            tokens.next();
        }
        
        ExprList aliasCols  = null;
        ExprList selectCols = ExprList.create();
        
        // Token 32 alone leaves selectCols empty; otherwise one or more aliased expressions
        // separated by token 11 are read.
        if (tokens.type == 32)
        {
            tokens.next();
        }
        else
        {
            selectCols.add(parseAliasedExpr());
            while (tokens.type == 11)
            {
                tokens.next();
                selectCols.add(parseAliasedExpr());
            }
        }
    
        // Only when virtual is true may token 104 introduce a list of markers before token 56;
        // parseStatement passes true for the first term, nested selects get false.
        if (virtual
        &&  (tokens.type == 104))
        {
            tokens.next();
            aliasCols = ExprList.create();
            aliasCols.add(parseSelectItem ());
            while (tokens.type == 11)
               {
                tokens.next();
                aliasCols.add(parseSelectItem ());
            }
        }
            
        expect(56);
        
        // Sources are separated by token 11, each either the bracketed form or a join chain in
        // bare mode.
        ExprList tables = ExprList.create();
        tables.add(parseSourceOrSubquery ());
        
        while (tokens.type == 11)
        {
            tokens.next();
            tables.add(parseSourceOrSubquery());
        }
        
        Expr cond = null;
        
        if (tokens.type == 57)
        {
            tokens.next();
            cond = parseOr();
        }
        
        ExprList groupCols = null;
        
        // Token 92 must be followed by 93; grouping reuses the order list with excludeSort true,
        // so no sort direction is read.
        if (tokens.type == 92)
        {
            tokens.next();
            expect(93);
            groupCols = parseOrderList(true);
        }

        Expr having = null;        
        if (tokens.type == 94)
        {
            tokens.next();
            having = parseOr();
        }
        
        return env.select(pos,distinct,selectCols,aliasCols,
                          tables,cond,groupCols,having);
    }
    //---------------------------
    // SIMPLE STATEMENT PARSING
    //---------------------------
    final SqlStatement parseStatement ()
    {
        RowSource schema;
        int pos = tokens.position;
        
        // virtual true lets the first select take its marker list; a source that already carries a
        // statement is wrapped and returned before any sort or trailing clause is read.
        schema = parseSetExpr(true);
            
        if (schema.hasStatement())
            return env.wrapStatement(pos,schema.innerStatement(),exprs);
            
        ExprList sorts = null;
        // time stays 0 unless the trailing clause is 61 then 105, which sets it to 105; 61 then
        // 185 then 187 is consumed but leaves 0.
        int       time = 0;      
        
        // Sort list
        if (tokens.type == 102)
        {
            tokens.next();
            expect(93);
            sorts = parseOrderList(false);
        }

        // Optional trailing clause; only the 105 form is passed on.
        if (tokens.type == 61)
        {
            tokens.next();
            if (tokens.type == 185)
            {
                tokens.next();
                expect(187);   
            }
            else
            {
                expect(105);
                time = 105;
            }
        }
        
        return env.query(pos,schema,sorts,time,exprs);
    }

    final SqlStatement parseStatementOrView ()
    {
        // Uses the buffer allocated in the constructor; expect(55) consumes the first token before
        // looking ahead, and every non-matching path restores, so parseStatement starts again at
        // token 55.
        int[] saved = tokens.mark(marks);
        expect(55);

        // Look ahead for the 148 56 103 sequence, else rewind.
        if (tokens.type == 148)
        {
            tokens.next();
            if (tokens.type == 56)
            {
                tokens.next();
                if (tokens.type == 103)
                {
                    // On the full sequence the scanner is at token 103, which parseCreate skips as
                    // its leading token before expecting 104.
                    return parseCreate(true);
                }
                else
                {
                    tokens.restore(saved);
                    return parseStatement();
                }
            }
            else
            {
                tokens.restore(saved);
                return parseStatement();
            }
        }
        else
        {
            tokens.restore(saved);
            return parseStatement();
        }
    }
    

    //-------------------------
    // PARSE SIMPLE STATEMENTS
    //-------------------------
    SqlStatement parse (String q, int opts, SqlDialect dialect)
    {
        SqlStatement result=null;
        // Opens the scanner on the text and clears per-statement state before reading; only a
        // statement starting with token 55 is accepted.
        tokens.open(q,dialect);
        reset();
        
        switch (tokens.type)
        {
            // SIMPLE STATEMENT PARSING
		    case 55: 
		         result = parseStatement();    	         
		         break;
		    default:
		         result = null;
		         expect(55);
		}
        
        while (tokens.type == 12) tokens.next();        
        // Any number of token 12 may follow the statement, and then the scanner must be at token
        // 126, else error 3028 is raised at the current position.
        if (tokens.type!=126) QueryError.raiseError3028(tokens.position);
        
        // reset runs again so markers and schemas do not carry into the next parse; it only drops
        // the field references, so the list handed to the statement is left intact.
        reset(); return result;
    }
    final boolean lookAhead (String text)
    {
    	// Delegates straight to the scanner's accepts with the given text.
    	return tokens.accepts(text);
    }
    final void setDialect (SqlDialect dialect, Locale location)
    {
    	// Passes the dialect and locale straight to the scanner's configure.
    	tokens.configure(dialect, location);
	}
    final void reset ()
    {
    	// Clears the marker list, the schema list and the marker state; parse calls this before
    	// and after each statement.
    	exprs   = null;
        schemas = null;
        state   = 0;
    }
    
    //------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------
    ExpressionParser (Environment provider, DataStoreModel model)
    {
        // The scanner is created here and its mark buffer allocated once for the look-ahead in
        // parseStatementOrView; the environment and model are kept as given.
        this.env     = provider;
        this.model   = model;
        this.tokens  = new KeywordTable();
        this.marks   = tokens.createMark();
    }
}
