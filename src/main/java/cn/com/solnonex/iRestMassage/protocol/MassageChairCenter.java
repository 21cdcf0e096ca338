/*
 * Transport-neutral chair center that hands the streams to the controller and by default reports
 * no connection, leaving socket-owning subclasses to override isConnection.
 */
package cn.com.solnonex.iRestMassage.protocol;

import cn.com.solnonex.iRestMassage.pumpkin.protocol.MassageChairController;

import java.io.InputStream;
import java.io.OutputStream;

public class MassageChairCenter extends MassageChairController{

    public MassageChairCenter(InputStream inputStream, OutputStream outputStream) {
        super(inputStream, outputStream);
    }

    @Override
    public void close() {
        super.close();
    }

    public boolean isConnection() {
        return false;
    }
}
