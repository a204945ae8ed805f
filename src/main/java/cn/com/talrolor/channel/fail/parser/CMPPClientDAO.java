/*
 * Supplies the insert statement and column bindings for the tmp_api_og table to the inherited
 * DbHandler logic; init must run before the handler uses insertSql or defines.
 */
package cn.com.talrolor.channel.fail.parser;

import java.sql.SQLException;

public class CMPPClientDAO extends DbHandler {
    private static String insertSqlCode = "tmp_api_og(id,accessNo,spId,content,mdn,sizes,num) VALUES(?, ?, ?, ?, ?, ?,?)";
    /**
     * The order must match the seven placeholders in insertSqlCode, and every value, including
     * SIZES and NUM, is bound as a string with the given length.
     */
    private static final BindDefine[] bindDefines = new BindDefine[] {
            new BindDefine("ID", BindDefine.TYPE_STRING, 32),
            new BindDefine("ACCESSNO", BindDefine.TYPE_STRING, 20),
            new BindDefine("SPID", BindDefine.TYPE_STRING, 20),
            new BindDefine("CONTENT", BindDefine.TYPE_STRING, 4000),
            new BindDefine("MDN", BindDefine.TYPE_STRING, 50),
            new BindDefine("SIZES", BindDefine.TYPE_STRING, 10),
            new BindDefine("NUM", BindDefine.TYPE_STRING, 10)

    };


    @Override
	public void init() throws SQLException {
			StringBuffer buff = new StringBuffer();
			buff.append("insert into ").append(insertSqlCode);
			this.insertSql = buff.toString();
			defines = bindDefines;
	}
}
