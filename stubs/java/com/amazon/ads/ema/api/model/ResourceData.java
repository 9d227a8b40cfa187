package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the device-management agent's data class of the same name (the agent itself is
 * not available); fields as the app's client reads them, laid out in the parcel in field order.
 */

public class ResourceData {
    public Amount memory;
    public Amount storage;
    public Temperature temperature;
    public Cpu cpu;

    public static class Amount {
        public long total;
        public long free;

        public Amount() {
        }

        Amount(Parcel in) {
            total = in.readLong();
            free = in.readLong();
        }

        void writeTo(Parcel dest) {
            dest.writeLong(total);
            dest.writeLong(free);
        }
    }

    public static class Temperature {
        public float cpuCelsius;
        public float gpuCelsius;
        public String thermalState;

        public Temperature() {
        }

        Temperature(Parcel in) {
            cpuCelsius = in.readFloat();
            gpuCelsius = in.readFloat();
            thermalState = in.readString();
        }

        void writeTo(Parcel dest) {
            dest.writeFloat(cpuCelsius);
            dest.writeFloat(gpuCelsius);
            dest.writeString(thermalState);
        }
    }

    public static class Cpu {
        public float usagePercent;

        public Cpu() {
        }

        Cpu(Parcel in) {
            usagePercent = in.readFloat();
        }

        void writeTo(Parcel dest) {
            dest.writeFloat(usagePercent);
        }
    }

    public ResourceData() {
    }

    public ResourceData(Parcel in) {
        memory = in.readInt() != 0 ? new Amount(in) : null;
        storage = in.readInt() != 0 ? new Amount(in) : null;
        temperature = in.readInt() != 0 ? new Temperature(in) : null;
        cpu = in.readInt() != 0 ? new Cpu(in) : null;
    }

    void writeTo(Parcel dest) {
        if (memory != null) { dest.writeInt(1); memory.writeTo(dest); } else { dest.writeInt(0); }
        if (storage != null) { dest.writeInt(1); storage.writeTo(dest); } else { dest.writeInt(0); }
        if (temperature != null) { dest.writeInt(1); temperature.writeTo(dest); } else { dest.writeInt(0); }
        if (cpu != null) { dest.writeInt(1); cpu.writeTo(dest); } else { dest.writeInt(0); }
    }
}
