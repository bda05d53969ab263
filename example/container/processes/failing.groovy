throw new IllegalStateException("the failing process fails")
