log.info("Hello from process " + processId)
