/*
 * Holds the English wording of SQL error messages, plus a few token and type labels, in one
 * private string array. Each instance points its inherited strings field at that array so the
 * parent class can serve the text. No entry carries a key, so a message is identified only by its
 * index, and the German and French tables in this package list their translations in the same
 * order. Many entries are patterns whose numbered placeholders, such as {0} and {1}, stand for
 * values supplied with the message.
 */
package com.borland.datastore.query;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * This is the unsuffixed base name of the family: ResTable_de and ResTable_fr follow the Java
 * resource-bundle scheme of adding a locale suffix to it. Lookup can only be positional, so a new
 * message is appended here and at the same index in every translated table. Inserting one in the
 * middle would shift each later index and make it return a different text.
 */
public class ResTable extends StringArrayResourceBundle
{
  /**
   * Order is the contract here: index n must mean the same message as index n in each translation.
   * Both "Invalid escape character" entries must stay, since each holds its own index. Placeholder
   * numbers name arguments, not places in the sentence, so "{1} {0} already exists" prints the
   * second argument first. Apostrophes are written doubled, as in doesn''t and didn''t, which is
   * the java.text.MessageFormat escape for one literal quote. Entries such as "<short>", "<end of
   * input>", "Function" and "Operator" are labels rather than sentences and take no arguments.
   */
  private static String []messages = {
                     "The authorization id \"{0}\" must be identical to the current username \"{1}\""
                    ,"Column count of the INSERT doesn''t match the column count of the \"{0}\""
                    ,"<short>"
                    ,"Numeric overflow"
                    ,"Unclosed string literal"
                    ,"<double>"
                    ,"Unknown index \"{0}\" on table {1}"
                    ,"AUTOINCREMENT cannot be used in this context"
                    ,"Joins cannot include more than one NATURAL, ON, or USING keyword"
                    ,"Order by must be an ordinal or a name of an output column"
                    ,"This column: {0} doesn''t appear in the right table reference"
                    ,"The schema name \"{0}\" must be identical to the schema name \"{1}\" from CREATE SCHEMA."
                    ,"The view: {0} cannot be used in this context"
                    ,"Malformed decimal number"
                    ,"End of query expected"
                    ,"Cannot access the method: {0}"
                    ,"Parameter value not set"
                    ,"Function"
                    ,"Bad ordinal: \"{0}\" in {1}"
                    ,"Invalid extract operation"
                    ,"Malformed Date or Time value please use the format: {0}"
                    ,"Invalid table reference"
                    ,"Column can only be specified once in INSERT list"
                    ,"This subquery or table expression must have exactly one column"
                    ,"Duplicate column name \"{0}\""
                    ,"Unclosed comment"
                    ,"Float binary precision cannot exceed 52"
                    ,"Catalogs are not supported"
                    ,"Unknown column name: \"{0}\""
                    ,"This parameter is not at an output position in the query"
                    ,"Column \"{0}\" is not unique in group"
                    ,"The aggregate cannot take columns from different SELECT expressions"
                    ,"No aggregators may appear in current context"
                    ,"Cannot pass a NULL value into a stored procedure with a primitive type"
                    ,"Column count of {0} doesn''t match the parameter count of {1}"
                    ,"The method {0} could not be found.  Check that the server has access to the class, and that the class contains a static method with the right number of parameters"
                    ,"Invalid column reference"
                    ,"Invalid character"
                    ,"Sqrt cannot be computed from a negative value"
                    ,"<identifier>"
                    ,"Joins must include a NATURAL, ON, or USING keyword"
                    ,"Cannot cast the \"{0}\" expression to a \"{1}\" type"
                    ,"The view {0} was invalidated by changes to a parent table, causing the chained error"
                    ,"A binary column cannot have a default value"
                    ,"The method: {0} cannot be called using named parameters since it has overloads with different parameter names"
                    ,"<byte>"
                    ,"{0} is a {1}, not a {2}"
                    ,"A scalar subquery resulted in more than one row"
                    ,"Index \"{0}\" already exists on table {1}"
                    ,"Cannot mix system privileges and object privileges"
                    ,"<end of input>"
                    ,"WITH CHECK OPTION violation encountered for the view: {0}"
                    ,"Column count of the \"{0}\" doesn''t match the count of the column list"
                    ,"Ambiguous column name: \"{0}\""
                    ,"Division by zero occured"
                    ,"A single row SELECT resulted in more than one row"
                    ,"The view: {0} is not updatable"
                    ,"{1} {0} already exists"
                    ,"Unrecognized escape sequence"
                    ,"Column {1} for this {0} operator are of imcompatible types: {2} and {3}"
                    ,"<string>"
                    ,"Substring length cannot be negative"
                    ,"{0} {1} doesn''t apply to the type <{2}>"
                    ,"One of the object parameters didn''t match the called method: {0}"
                    ,"This column: {0} doesn''t appear in the left table reference"
                    ,"The column \"{0}\" is read only"
                    ,"A column name: \"{0}\" was not found in table: {1}"
                    ,"<number>"
                    ,"Internal Query parser error"
                    ,"Nested aggregators found near: {0}"
                    ,"Invalid start of expression, found near {0}"
                    ,"{0} {1} doesn''t apply to the types <{2}> and <{3}>"
                    ,"Unknown {1} name: {0}"
                    ,"The column \"{0}\" was renamed twice in the same ALTER TABLE statement."
                    ,"Operator"
                    ,"<long>"
                    ,"{0} operator cannot compare the types: {1} and {2}"
                    ,"Invalid pattern in LIKE expression"
                    ,"Invalid escape character"
                    ,"{0} {1} doesn''t apply to the types <{2}> and <{3}> and <{4}>"
                    ,"{0} {1} expects a <{2}> type, but a <{3}> type was found"
                    ,"Invalid escape character"
                    ,"<integer>"
                    ,"<float>"
                    ,"INTERNALROW cannot be used in this context"
                    ,"This argument must take a output parameter"
                    ,"The arguments for this {0} operator has a different number of columns"
                    ,"Malformed floating point number"
                    ,"Unable to connect to the database"
                    ,"Cannot assign a \"{1}\" to a \"{0}\""
                    ,"Unclosed delimited identifier"
                    ,"<bad symbol>"
                    ,"There is no such parameter"
                    ,"Ambiguous type from setObject"
                    ,"Invalid trim character"
                    ,"Invalid binary character"
                    ,"{0} expected, but {1} found"
                    ,"Data type expected but {0} found"
                    ,"Numeric underflow"
  };

  {
    // This instance initializer runs for every new instance after the StringArrayResourceBundle
    // constructor returns, so the parent constructor runs before strings refers to this table. The
    // assignment copies the array reference, not its contents. Every instance therefore shares the
    // one static array, and a write to an element through strings would change the text seen by
    // all of them. Without this line, strings keeps whatever value the parent gives it.
    strings = messages; // strings is declared by our parent class
  }
}
