/*
 * Computes a length for a value. For type 16 values it works on the string; for any other type it
 * reads the value's input stream to its end and counts bytes. Opcodes 188 and 189 weight wide
 * characters in strings, and 188 multiplies the result by 8 in both branches. bind accepts operand
 * type codes 12, 16, 17 and 18 and sets the result type code to 4.
 */
package com.borland.datastore.query;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;

class LengthExpr extends SingleOperandExpr {

    void evaluate(QueryContext env) {
        operand.evaluate(env);

        // A null operand leaves the current value null.
        if (env.current.isNull()) {
            return;
        }

        if (env.current.getType() == 16) {
            String value = env.current.getString();
            if (opcode == 189 || opcode == 188) {
                // find the first character outside the single byte range
                int ascii = -1;
                int unicode = 0;
                int max = value.length() - 1;
                // After the loop, ascii is the index of the last character at or below 0xff before
                // the first wider one, and unicode is 1 if a wider one exists. For "abc" the
                // result is 2*2 - 2 + 1 + 0 = 3. For four characters whose third exceeds 0xff it
                // is 2*3 - 1 + 1 + 1 = 7. The empty string gives 0.
                for (; ascii < max;) {
                    ascii++;
                    char val = value.charAt(ascii);
                    if (val > 0xff || val < 0) {
                        ascii--; //backup one
                        unicode++;
                        break;
                    }
                }
                int value2 = 2 * max - ascii + 1 + unicode;
                if (opcode == 188)
                {
                    value2 = 8 * value2;
                }

                env.current.setInt(value2);
                return;
            }
            env.current.setInt(value.length());
        } else
        {
            // count the bytes of the stream
            long len = 0;
            // The stream is read in 32 KB chunks until read returns -1.
            byte[] buffer = new byte[32768];
            try {
                InputStream input = env.current.getInputStream();
                int btyeCount = input.read(buffer);
                for (; btyeCount >= 0; btyeCount = input.read(buffer)) {
                    len += (long) btyeCount;
                }
            } catch (IOException error) {
                DataSetException.IOException(error);
            }
            if (opcode == 188) {
                len *= (long) 8;
            }
            if (len <= Integer.MAX_VALUE) {
                env.current.setInt((int) len);
            } else {
                env.current.setLong(len);
            }
        }
    }

    Expr bind(PlanBuilder typeContext, int mode) {
        operand = operand.bind(typeContext, 16);
        ExprCode frame = typeContext.currentFrame();
        switch (frame.typeCode) {
            case 12:
            case 16:
            case 17:
            case 18:
                break;
            default:
                QueryError.raiseRoutineDetail(position, opcode, frame);
        }
        frame.setTypeCode(4);
        kind = frame.flags;
        return this;
    }

    LengthExpr(int position, int code, Expr op) {
        super(position, code, op);
    }
}
