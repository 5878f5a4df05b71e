/*
 * Stand-in for the TensorFlow Lite runtime, whose native code exists only for Android devices; the
 * real API (tensorflow-lite-api) finds this class by reflection. The trained model can't be had, so
 * the interpreter judges the input itself: it reads the input as native-order floats and writes one
 * output byte, 1 when their mean is below -0.5 (on the app's scale, 0 is the loudest cell and -1 is
 * 80 dB below it: mostly quiet with a loud part), else 0.
 */
package org.tensorflow.lite;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import org.tensorflow.lite.nnapi.NnApiDelegate;

class InterpreterFactoryImpl implements InterpreterFactoryApi {
    @Override
    public InterpreterApi create(ByteBuffer byteModel, InterpreterApi.Options options) {
        return new Interpreter();
    }

    @Override
    public InterpreterApi create(File modelFile, InterpreterApi.Options options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String runtimeVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String schemaVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public NnApiDelegate.PrivateInterface createNnApiDelegateImpl(NnApiDelegate.Options options) {
        throw new UnsupportedOperationException();
    }

    private static final class Interpreter implements InterpreterApi {
        private boolean closed;

        @Override
        public void run(Object input, Object output) {
            if (closed) {
                throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
            }
            FloatBuffer floats = ((ByteBuffer) input).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
            int count = floats.remaining();
            double sum = 0;
            while (floats.hasRemaining()) {
                sum += floats.get();
            }
            ((ByteBuffer) output).put(0, (byte) (count > 0 && sum / count < -0.5 ? 1 : 0));
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void allocateTensors() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resizeInput(int index, int[] dims) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void resizeInput(int index, int[] dims, boolean strict) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getInputTensorCount() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getInputIndex(String opName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Tensor getInputTensor(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getOutputTensorCount() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getOutputIndex(String opName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Tensor getOutputTensor(int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Long getLastNativeInferenceDurationNanoseconds() {
            throw new UnsupportedOperationException();
        }
    }
}
