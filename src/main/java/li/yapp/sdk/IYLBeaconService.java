/*
 * Defines a two-method Binder remote interface for a beacon service and the glue that lets a
 * caller reach it in the same process or in another one. A caller hands an IBinder to
 * Stub.asInterface and gets either the service object itself or a Proxy. The Proxy packs each call
 * into a Parcel: the interface token, any argument, then a command code. Stub.onTransact unpacks
 * that Parcel and calls the real implementation. Both sides must use the same DESCRIPTOR and
 * command codes.
 */
package li.yapp.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IYLBeaconService extends IInterface
{
    void updateBeacons() throws RemoteException;
    void canDetectRegion(boolean aValue) throws RemoteException;


    public static abstract class Stub extends Binder implements IYLBeaconService
    {

        public static IYLBeaconService asInterface(IBinder binder)
        {
            if (binder == null)
                return null;

            // queryLocalInterface only finds an object when the binder was created in this process
            // by a Stub, which registered itself in its constructor; then calls skip Parcel
            // marshalling entirely.
            IInterface inf = binder.queryLocalInterface(DESCRIPTOR);
            if ((inf != null) && (inf instanceof IYLBeaconService))
            {
                return (IYLBeaconService) inf;
            }
            else
            {
                return new Proxy(binder);
            }
        }

        public Stub()
        {
            // Registers this object under DESCRIPTOR, which is what lets asInterface return it
            // directly instead of wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {
                // Answers the framework's standard interface query with the descriptor string, so
                // a remote peer can check what it is bound to.
                case IBinder.INTERFACE_TRANSACTION: //1598968902
                {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case COMMAND_UPDATE_BEACONS:
                {
                    // enforceInterface throws SecurityException when the token that Proxy wrote
                    // first does not equal DESCRIPTOR, so a mismatched caller never reaches
                    // updateBeacons.
                    data.enforceInterface(DESCRIPTOR);
                    updateBeacons();
                    reply.writeNoException();
                    break;
                }
                case COMMAND_CAN_DETECT_REGION:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean travels as an int. Proxy writes 1 or 0, and any nonzero value
                    // reads back as true.
                    canDetectRegion(data.readInt() != 0);
                    reply.writeNoException();
                    break;
                }
                default:
                    // Unknown codes go to Binder's default handling, which reports the transaction
                    // as not handled.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements IYLBeaconService
        {

            public IBinder asBinder()
            {
                return mRemote;
            }

            public void updateBeacons() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call that waits for the reply Parcel.
                    mRemote.transact(Stub.COMMAND_UPDATE_BEACONS, data, reply, 0);
                    // Rethrows an exception the service side wrote into reply. On success Stub
                    // wrote writeNoException, so this returns normally.
                    reply.readException();
                }
                finally
                {
                    // Both pooled Parcels are recycled in finally, including when transact throws
                    // RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void canDetectRegion(boolean aValue) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(aValue ? 1 : 0);
                    mRemote.transact(Stub.COMMAND_CAN_DETECT_REGION, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
        }

        private static final String DESCRIPTOR = "li.yapp.sdk.IYLBeaconService";
        /**
         * These codes are the wire protocol shared by Proxy and onTransact. Each must stay
         * distinct, or one call would dispatch to the other.
         */
        static final int COMMAND_UPDATE_BEACONS = 1;
        static final int COMMAND_CAN_DETECT_REGION = 2;

    }
}
